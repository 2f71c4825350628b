/*
 * Shows a settings dialog fragment that reads and writes theme and language choices in one private
 * SharedPreferences file and applies them app-wide through AppCompatDelegate. onCreate picks the
 * dialog style, onCreateView inflates the layout, and onViewCreated binds the views, shows the
 * stored values and attaches the toggle and click listeners. The theme switch and the language
 * picker each save to preferences first, then apply the mode or locale, then refresh their label.
 * The other rows open read-only alert dialogs or start the privacy policy activity.
 */
package com.teldatra.android.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import com.teldatra.android.R

/**
 * Settings sheet with theme switch, language picker and rows for
 * account info, privacy policy, about and open source licenses.
 */
class SettingsBottomSheet : DialogFragment() {

    /**
     * The theme integers are the values stored under PREF_THEME and the codes that applyTheme maps
     * to night modes.
     */
    companion object {
        const val TAG = "SettingsBottomSheet"

        const val PREF_THEME          = "pref_theme"
        const val PREF_LANGUAGE       = "pref_language"

        // switchTheme value mapping (0=System, 1=Light, 2=Dark)
        const val THEME_SYSTEM = 0
        const val THEME_LIGHT  = 1
        const val THEME_DARK   = 2

        const val PRIVACY_URL = "https://privacy.example/policy.php"
    }

    /**
     * Lazy, so the Context is only needed on first use, in onViewCreated or later, once the
     * fragment is attached. Before attachment, requireContext would throw.
     */
    private val prefs by lazy {
        requireContext().getSharedPreferences("vpnclient_android", Context.MODE_PRIVATE)
    }

    // ── Views ─────────────────────────────────────────────────────
    private lateinit var switchTheme: SwitchMaterial
    private lateinit var txtThemeValue: TextView
    private lateinit var txtLanguageValue: TextView
    private lateinit var settingLanguage: LinearLayout
    private lateinit var settingAccount: LinearLayout
    private lateinit var settingPrivacy: LinearLayout
    private lateinit var settingAbout: LinearLayout
    private lateinit var settingLicenses: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here, before the dialog is built, so the style applies to the dialog window.
        setStyle(STYLE_NORMAL, R.style.Theme_VPNClientAndroid_BottomSheet)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.view_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The lateinit views are assigned here, and every helper below reads them, so none of
        // those helpers may run before onViewCreated.
        switchTheme        = view.findViewById(R.id.switchTheme)
        txtThemeValue      = view.findViewById(R.id.txtThemeValue)
        txtLanguageValue   = view.findViewById(R.id.txtLanguageValue)
        settingLanguage    = view.findViewById(R.id.settingLanguage)
        settingAccount     = view.findViewById(R.id.settingAccount)
        settingPrivacy     = view.findViewById(R.id.settingPrivacy)
        settingAbout       = view.findViewById(R.id.settingAbout)
        settingLicenses    = view.findViewById(R.id.settingLicenses)

        // ── Theme switch: ON=Dark, OFF=Light ──────────────────────
        val currentTheme = prefs.getInt(PREF_THEME, THEME_SYSTEM)
        // switchTheme checked = Dark (value 2), unchecked = Light (value 1)
        switchTheme.isChecked = (currentTheme == THEME_DARK)
        // The label has three cases while the switch has two. A stored System value, which is also
        // the default when nothing is saved, shows the switch unchecked with the System label: 0
        // gives unchecked and the system text.
        txtThemeValue.setText(
            when (currentTheme) {
                THEME_DARK   -> R.string.settings_theme_dark
                THEME_LIGHT  -> R.string.settings_theme_light
                else         -> R.string.settings_theme_system
            }
        )

        // Attached after isChecked is set, so the initial assignment does not fire it and write a
        // value. A toggle writes only Light (1) or Dark (2), so after the first toggle this sheet
        // no longer stores System (0).
        switchTheme.setOnCheckedChangeListener { _, isDark ->
            val newTheme = if (isDark) THEME_DARK else THEME_LIGHT
            // Saved before applyTheme, so anything recreated by the mode change reads the new
            // choice from preferences.
            prefs.edit().putInt(PREF_THEME, newTheme).apply()
            applyTheme(newTheme)
            txtThemeValue.setText(
                if (isDark) R.string.settings_theme_dark else R.string.settings_theme_light
            )
        }

        // ── Language ──────────────────────────────────────────────
        syncLanguageDisplay()

        settingLanguage.setOnClickListener { showLanguageDialog() }

        // ── Account Info ──────────────────────────────────────────
        settingAccount.setOnClickListener { showAccountDialog() }

        // ── Privacy Policy ────────────────────────────────────────
        settingPrivacy.setOnClickListener { openPrivacyPolicy() }

        // ── About ─────────────────────────────────────────────────
        settingAbout.setOnClickListener { showAboutDialog() }

        // ── Open Source Licenses ──────────────────────────────────
        settingLicenses.setOnClickListener { showLicensesDialog() }
    }

    // ── Language ──────────────────────────────────────────────────

    private fun syncLanguageDisplay() {
        // Falls back to vi both when the key is missing and when getString yields null. Any tag
        // other than vi is labelled English.
        val lang = prefs.getString(PREF_LANGUAGE, "vi") ?: "vi"
        txtLanguageValue.text = if (lang == "vi") "Tiếng Việt" else "English"
    }

    // ── Theme ─────────────────────────────────────────────────────

    private fun applyTheme(theme: Int) {
        // Any code other than 1 or 2, including 0 and unknown values, follows the system setting.
        AppCompatDelegate.setDefaultNightMode(
            when (theme) {
                THEME_LIGHT  -> AppCompatDelegate.MODE_NIGHT_NO
                THEME_DARK   -> AppCompatDelegate.MODE_NIGHT_YES
                else         -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }

    // ── Dialogs ───────────────────────────────────────────────────

    private fun showLanguageDialog() {
        val langs = arrayOf("Tiếng Việt", "English")
        val tags  = arrayOf("vi", "en")
        // indexOf returns -1 for a stored tag that is not in the list, and coerceAtLeast(0) then
        // preselects the first entry: a stored fr gives -1, then 0.
        val current = tags.indexOf(prefs.getString(PREF_LANGUAGE, "vi")).coerceAtLeast(0)

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.dialog_select_language)
            .setSingleChoiceItems(langs, current) { dialog, which ->
                val tag = tags[which]
                // The choice is saved, then applied as the application locale, then the label is
                // refreshed. The dialog closes on the first pick, with no confirm step.
                prefs.edit().putString(PREF_LANGUAGE, tag).apply()
                AppCompatDelegate.setApplicationLocales(
                    LocaleListCompat.forLanguageTags(tag)
                )
                syncLanguageDisplay()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showAccountDialog() {
        // Tries saved_username, then username, and falls back to the account-info title string
        // when neither key holds a value.
        val username = prefs.getString("saved_username", null)
            ?: prefs.getString("username", null)
            ?: getString(R.string.settings_account_info)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.settings_account_info)
            .setMessage("Tài khoản: $username\n\nThông tin chi tiết tài khoản được quản lý qua dịch vụ của bạn.")
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun openPrivacyPolicy() {
        val intent = Intent(requireContext(), PrivacyPolicyActivity::class.java)
        startActivity(intent)
    }

    private fun showAboutDialog() {
        // Any exception during the package lookup yields ? as the version text shown in the
        // message.
        val version = try {
            requireContext().packageManager
                .getPackageInfo(requireContext().packageName, 0).versionName
        } catch (_: Exception) { "?" }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.app_name)
            .setMessage("${getString(R.string.about_version, version)}\n\n${getString(R.string.about_description)}")
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun showLicensesDialog() {
        // The license text is a fixed multi-line string shown as is in the dialog body, not loaded
        // from resources.
        val licenses = """Open Source Licenses

libv2ray — Project V
GNU General Public License v3.0
https://github.com/v2fly/v2ray-core

hev-socks5-tunnel
MIT License
https://github.com/nyaascat/hev-socks5-tunnel

WireGuard
GNU General Public License v2.0
https://www.wireguard.com/legal/

This application uses the above open source libraries."""
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.settings_licenses)
            .setMessage(licenses)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
