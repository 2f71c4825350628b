/*
 * Shows a bottom sheet that lists the servers of one protocol and reports which one the user taps.
 * newInstance stores the protocol, the server list, the current selection and a callback in plain
 * fields, and onViewCreated reads those fields to build the content. The layout holds a header, an
 * empty message and a card container for each protocol, and the views for the inactive protocol
 * are hidden. The sheet then shows either the empty message or one inflated card per server.
 * Tapping a card passes that server to the callback and then dismisses the sheet.
 */
package com.teldatra.android.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.card.MaterialCardView
import com.teldatra.android.R
import com.teldatra.android.api.ServerItem

/**
 * Bottom sheet for selecting a VLESS or WireGuard server.
 *   - Only the section of the active protocol is shown; the other one is hidden.
 *   - Server card views are inflated from item_server.xml.
 */
class ServerSelectionBottomSheet : BottomSheetDialogFragment() {
    /**
     * Selects which of the layout's two sets of section, empty-message and container views is
     * used.
     */
    enum class Protocol { VLESS, WIREGUARD }

    /**
     * These fields are assigned only in newInstance. Without it the sheet opens as VLESS with an
     * empty list, no selection and no callback.
     */
    private var protocol: Protocol = Protocol.VLESS
    private var servers: List<ServerItem> = emptyList()
    private var selectedServer: ServerItem? = null
    private var onServerSelected: ((ServerItem) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.view_server_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Logs the protocol and server count each time the view is created, under TAG.
        Log.d(TAG, "opened: protocol=$protocol servers=${servers.size}")

        // The server list is passed in ready, so the progress indicator is hidden.
        val progress = view.findViewById<ProgressBar>(R.id.progressServers)
        progress.visibility = View.GONE

        // Pick the section pair for the active protocol, hide the other pair immediately.
        val isVless = (protocol == Protocol.VLESS)
        val activeSection = view.findViewById<TextView>(
            if (isVless) R.id.txtVlessSection else R.id.txtWgSection
        )
        val activeEmpty = view.findViewById<TextView>(
            if (isVless) R.id.txtVlessEmpty else R.id.txtWgEmpty
        )
        val activeContainer = view.findViewById<LinearLayout>(
            if (isVless) R.id.vlessContainer else R.id.wireguardContainer
        )
        // These are the section, empty-message and container views of the protocol that is not
        // shown.
        val hiddenViews = listOf(
            view.findViewById<View>(if (isVless) R.id.txtWgSection else R.id.txtVlessSection),
            view.findViewById<View>(if (isVless) R.id.txtWgEmpty else R.id.txtVlessEmpty),
            view.findViewById<View>(if (isVless) R.id.wireguardContainer else R.id.vlessContainer)
        )
        hiddenViews.forEach { it.visibility = View.GONE }

        // Header
        activeSection.text = getString(
            if (isVless) R.string.vless_section_format else R.string.wireguard_section_format,
            servers.size
        )
        // The header above is formatted with the server count, so a list of 3 servers yields the
        // format string filled with 3.
        activeSection.visibility = View.VISIBLE

        // Clear container
        activeContainer.removeAllViews()

        // An empty list shows only the empty message and returns before any card is built.
        if (servers.isEmpty()) {
            activeEmpty.visibility = View.VISIBLE
            activeContainer.visibility = View.GONE
            return
        }

        activeEmpty.visibility = View.GONE
        activeContainer.visibility = View.VISIBLE

        // One card is added per list entry, in list order, into the container that was cleared
        // above.
        servers.forEach { server ->
            val card = buildServerCard(activeContainer, server)
            activeContainer.addView(card)
        }
    }

    /**
     * Inflates item_server.xml for one server and binds its name, config hint,
     * package badge, expiry date and selection state.
     */
    private fun buildServerCard(parent: ViewGroup, server: ServerItem): MaterialCardView {
        // Inflating against the parent gives the card its layout params. attachToRoot is false
        // because the caller adds the card itself.
        val card = LayoutInflater.from(requireContext())
            .inflate(R.layout.item_server, parent, false) as MaterialCardView

        val txtName = card.findViewById<TextView>(R.id.txtName)
        val txtHint = card.findViewById<TextView>(R.id.txtHint)
        val txtPackageBadge = card.findViewById<TextView>(R.id.txtPackageBadge)
        val txtExpiry = card.findViewById<TextView>(R.id.txtExpiry)

        txtName.text = server.name

        // Keeps the first 72 characters of the config and appends an ellipsis when the result is
        // 72 or more characters long. A 100-character config becomes its first 72 characters plus
        // "…".
        val hint = server.config.take(72).let { if (it.length >= 72) "$it…" else it }
        txtHint.text = hint

        val pkgName = server.packageName
        // A null, empty or whitespace-only package name hides the badge.
        if (!pkgName.isNullOrBlank()) {
            txtPackageBadge.text = pkgName
            txtPackageBadge.visibility = View.VISIBLE
        } else {
            txtPackageBadge.visibility = View.GONE
        }

        val expiry = server.expiryDate
        if (!expiry.isNullOrBlank()) {
            txtExpiry.text = getString(R.string.expiry_date, formatDate(expiry))
            txtExpiry.visibility = View.VISIBLE
        } else {
            txtExpiry.visibility = View.GONE
        }

        // A card counts as selected when both its name and its config equal those of
        // selectedServer. When nothing is selected this is false for every card.
        val isSelected = selectedServer?.let {
            it.name == server.name && it.config == server.config
        } ?: false
        card.isCheckable = true
        card.isChecked = isSelected
        // These stroke widths are raw pixels and do not go through a dp conversion.
        card.strokeWidth = if (isSelected) 2 else 1
        card.strokeColor = androidx.core.content.ContextCompat.getColor(
            requireContext(),
            if (isSelected) R.color.brand_green else R.color.card_stroke_default
        )

        // The safe call skips this step when the card has no view with that id.
        card.findViewById<ImageView>(R.id.imgSelected)?.apply {
            visibility = if (isSelected) View.VISIBLE else View.GONE
        }

        // The callback runs before dismiss, and a null callback leaves only the dismiss.
        card.setOnClickListener {
            onServerSelected?.invoke(server)
            dismiss()
        }
        return card
    }

    // yyyy-MM-dd -> dd/MM/yyyy; anything else is returned unchanged
    private fun formatDate(isoDate: String): String {
        // Splits on "-" and reverses the three parts, so "AAAA-BB-CC" becomes "CC/BB/AAAA". Any
        // other number of parts returns the input unchanged.
        val parts = isoDate.split("-")
        if (parts.size != 3) return isoDate
        return "${parts[2]}/${parts[1]}/${parts[0]}"
    }

    companion object {
        const val TAG = "ServerSelectionSheet"

        /**
         * Creates the sheet and sets all four fields before it is shown. The caller supplies the
         * current selection so that the matching card is drawn as checked.
         */
        fun newInstance(
            protocol: Protocol,
            servers: List<ServerItem>,
            selectedServer: ServerItem?,
            onServerSelected: (ServerItem) -> Unit
        ) = ServerSelectionBottomSheet().apply {
            this.protocol = protocol
            this.servers = servers
            this.selectedServer = selectedServer
            this.onServerSelected = onServerSelected
        }
    }
}
