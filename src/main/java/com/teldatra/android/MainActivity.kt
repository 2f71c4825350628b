/*
 * Runs a VPN client's main screen: a login page and a server page inside a ViewFlipper. Login and
 * refresh call ApiService.login on one background thread and pass the result to
 * FetchServersCallback on the UI thread. Connecting stores a PendingConnect and shows the system
 * VPN consent dialog when VpnService.prepare asks for it. It then sends a CONNECT intent to
 * VpnTunnelService for VLESS or calls WireGuardService. Connection state is spread over fields,
 * VpnSessionStore, XrayBackend and two preference files, and restoreVpnUiFromSession rebuilds the
 * UI from them. A generation counter, bumped on every connect and disconnect, lets the status
 * receiver drop outdated broadcasts.
 */
package com.teldatra.android

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.teldatra.android.api.ApiService
import com.teldatra.android.api.LoginResult
import com.teldatra.android.api.PackageInfo
import com.teldatra.android.api.ServerItem
import com.teldatra.android.ui.ServerSelectionBottomSheet
import com.teldatra.android.ui.SettingsBottomSheet
import com.teldatra.android.vpn.VpnSessionStore
import com.teldatra.android.vpn.VpnTunnelService
import com.teldatra.android.vpn.WireGuardService
import com.teldatra.android.vpn.XrayBackend
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Ana ekran: API login, paket bazlı sunucu listesi + seçim/bağlantı yönetimi.
 *
 * Bu sınıf ViewFlipper içindeki xml düzeni üzerinde 2 ekran yönetir:
 * - Login ekranı
 * - Sunucu seçim ekranı
 *
 * Bağlantı akışı:
 * - VLESS için VpnTunnelService foreground servisini başlatır.
 * - WireGuard için WireGuardService'i kullanır.
 */
class MainActivity : AppCompatActivity() {

    /** İstemci tarafında desteklenen protokoller. */
    enum class Protocol { VLESS, WIREGUARD }

    companion object {
        // ViewFlipper child index sabitleri
        internal const val CHILD_LOGIN = 0
        /**
         * Both indices are assigned to and compared with flipper.displayedChild, so they must
         * follow the order of the flipper's children in activity_main.
         */
        private const val CHILD_SERVERS = 1

        // Son seçilen sunucunun internal depolama anahtarları
        private const val PREF_SELECTED_SERVER_NAME = "selected_server_name"
        /**
         * The last chosen server is stored as a name and config pair; restoreSelectedServer and
         * openServerSelectionSheet treat a list entry as the saved one only when both values
         * match.
         */
        private const val PREF_SELECTED_SERVER_CONFIG = "selected_server_config"

        // WireGuard bağlantı başlangıç zamanı
        private const val PREF_WG_CONNECTED_AT = "wg_connected_at"
    }

    /** UI durumu için yardımcı model: bekleyen bağlantı niyeti */
    private data class PendingConnect(
        val protocol: Protocol,
        val name: String,
        val config: String
    )

    // SharedPreferences ve arka plan için ExecutorService
    internal lateinit var prefs: SharedPreferences
    /**
     * One worker thread, so overlapping login requests run one after another in the order they
     * were submitted; onDestroy shuts it down.
     */
    private val executor = Executors.newSingleThreadExecutor()

    // ViewFlipper ekranları: Login / Servers
    lateinit var flipper: ViewFlipper

    // Giriş ekranı girişleri
    private lateinit var inputUsername: TextInputEditText
    private lateinit var inputPassword: TextInputEditText
    private lateinit var btnLogin: Button
    lateinit var txtLoginHint: TextView
    private lateinit var progressLogin: ProgressBar

    // Sunucu ekranı öğeleri
    private lateinit var btnSettings: ImageButton
    private lateinit var btnPower: ImageButton
    private lateinit var txtStatus: TextView
    private lateinit var txtConnectionDuration: TextView
    private lateinit var radioProtocol: RadioGroup
    private lateinit var rdoVless: RadioButton
    private lateinit var rdoWireguard: RadioButton
    private lateinit var txtSelectedServer: TextView
    private lateinit var txtSelectedServerPackage: TextView
    private lateinit var cardServer: MaterialCardView
    private lateinit var cardPackageInfo: MaterialCardView
    private lateinit var txtPackageCount: TextView
    private lateinit var txtExpiry: TextView
    private lateinit var badgePackageCount: TextView
    private lateinit var btnRefresh: Button
    private lateinit var btnLogout: Button
    private lateinit var progressServers: ProgressBar
    private lateinit var txtNoPackage: TextView

    // Paket bilgisi (kartta kullanıcı bazlı özet)
    var currentExpiry: String? = null
    var currentPackageName: String? = null
    var currentUserId: Int? = null
    var currentUsername: String? = null
    var userPackages: List<PackageInfo> = emptyList()

    // Sunucu listeleri (API'den gelir); aynı oturumda yenileme butonu
    var vlessServers: List<ServerItem> = emptyList()
    var wireguardServers: List<ServerItem> = emptyList()
    /**
     * The server shown on the card and used by the power button; updateSelectedServer keeps it in
     * step with the persisted name and config keys.
     */
    internal var currentSelectedServer: ServerItem? = null
    /**
     * Raised while restoreSelectedServer runs; maybeAutoReconnect returns early while it is set,
     * so restoring a selection never starts a reconnect.
     */
    private var suppressAutoReconnect = false

    /**
     * True between setLoading(true) and setLoading(false); while it is set the power button stays
     * disabled.
     */
    private var serversLoading = false
    /**
     * Set once a connect has been started and cleared by disconnectCurrent,
     * restoreVpnUiFromSession or a failed service start; btnPower, connectWithSelectedProtocol and
     * maybeAutoReconnect refuse to act while it is true.
     */
    var isConnectingVpn = false

    /**
     * Used by updateStatusPill: every tone has its own short label, but only CONNECTING, CONNECTED
     * and FAILED get their own colours, and the rest share the neutral pill colours.
     */
    enum class StatusTone {
        IDLE,
        CONNECTING,
        CONNECTED,
        FAILED,
        DISCONNECTED,
        PERMISSION,
        LOADING,
        LOADED
    }

    // Mevcut aktif bağlantı bilgileri (durum çarpışması ve bağlantı değişimi için)
    var connectedProtocol: Protocol? = null
    /**
     * Identity of the current connection as built by buildKey; maybeAutoReconnect compares a newly
     * picked server against it to avoid reconnecting to the same config.
     */
    var connectedKey: String? = null
    private var isConnectedUi = false
    /**
     * Connect intent kept across the VPN consent dialog; vpnPrepareLauncher reads it when the
     * dialog returns and clears it on either outcome.
     */
    private var pendingConnect: PendingConnect? = null
    /**
     * Guards registration so repeated onStart and onStop calls neither register twice nor
     * unregister a receiver that is not registered.
     */
    private var receiverRegistered = false

    /**
     * Incremented on every connect and disconnect and mirrored into VpnSessionStore; VLESS
     * connects send it as extra_generation, and the receiver drops broadcasts stamped with any
     * other value.
     */
    private var connectGeneration = 0

    // Servisten gelen durum yayınlarını dinler; eski bağlantı nesline ait yayınlar yok sayılır.
    private val vpnStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || intent.action != "com.teldatra.android.action.VPN_STATUS") return
            // A missing extra yields -1, which passes the check below, so broadcasts without a
            // generation are always handled.
            val generation = intent.getIntExtra("extra_generation", -1)
            // Example: after a disconnect raised connectGeneration from 4 to 5, a late broadcast
            // stamped 4 is logged and dropped.
            if (generation >= 0 && generation != connectGeneration) {
                Log.d(
                    "MainActivity",
                    "Ignoring stale VPN status generation=$generation current=$connectGeneration"
                )
                return
            }
            // The status handling goes through runOnUiThreadSafe, so it is skipped once the
            // activity is finishing or destroyed.
            runOnUiThreadSafe(VpnStatusAction(intent, this@MainActivity))
        }
    }

    /**
     * Wall-clock millis the connection is counted from; 0 means no timer, and it also stops the
     * tick runnable from posting itself again.
     */
    private var durationStartMs = 0L
    private val durationHandler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling tick: redraws the label and posts itself one second later until
     * durationStartMs is cleared or its callbacks are removed.
     */
    private val durationTickRunnable = object : Runnable {
        override fun run() {
            refreshConnectionDurationLabel()
            if (durationStartMs > 0L) {
                durationHandler.postDelayed(this, 1000L)
            }
        }
    }

    // Kabarcık animasyonu
    private lateinit var connectRing: View
    private lateinit var pulseRing1: View
    private lateinit var pulseRing2: View
    private lateinit var pulseRing3: View
    /**
     * Holds the delayed ring starts posted by runPulseRing; stopPulseAnimation, onStop and
     * onDestroy clear every message on it.
     */
    private val pulseHandler = Handler(Looper.getMainLooper())
    /**
     * While false, ring starts that were already posted do nothing when they fire.
     */
    internal var isPulseRunning = false
    private val PULSE_DURATION = 2000L
    /**
     * Stagger between ring starts: 0, 666 and 1332 ms, which spreads the three rings evenly over
     * one 2000 ms pulse.
     */
    private val PULSE_OFFSET = 666L // 3 halka için 2000/3
    /**
     * Each pulse grows a ring from PULSE_MIN_SCALE (0.88) to 1.22 times its size while it fades
     * out.
     */
    private val PULSE_MAX_SCALE = 1.22f
    val PULSE_MIN_SCALE = 0.88f

    /** Status çubuğu etiketini ayarlar (kısa, tutarlı etiket). */
    internal fun updateStatusPill(tone: StatusTone) {
        // Each tone maps to its own string resource; the when is exhaustive, so a new tone must be
        // given a label here.
        val shortLabel = when (tone) {
            StatusTone.IDLE -> getString(R.string.status_short_idle)
            StatusTone.CONNECTING -> getString(R.string.status_short_connecting)
            StatusTone.CONNECTED -> getString(R.string.status_short_connected)
            StatusTone.FAILED -> getString(R.string.status_short_failed)
            StatusTone.DISCONNECTED -> getString(R.string.status_short_disconnected)
            StatusTone.PERMISSION -> getString(R.string.status_short_permission_denied)
            StatusTone.LOADING -> getString(R.string.status_short_loading)
            StatusTone.LOADED -> getString(R.string.status_short_loaded)
        }
        txtStatus.text = shortLabel

        // Background and text colours are picked as a pair; any tone not listed falls back to the
        // neutral pill pair.
        val (bgRes, textRes) = when (tone) {
            StatusTone.CONNECTING -> R.color.status_connecting_bg to R.color.status_connecting_fg
            StatusTone.CONNECTED -> R.color.status_connected_bg to R.color.status_connected_fg
            StatusTone.FAILED -> R.color.status_failed_bg to R.color.status_failed_fg
            else -> R.color.status_pill_bg to R.color.status_pill_text
        }
        val bgColor = ContextCompat.getColor(this, bgRes)
        // A new drawable is built on every call, with a very large corner radius so the label is
        // drawn as a pill.
        txtStatus.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 999f
            setColor(bgColor)
        }
        txtStatus.setTextColor(ContextCompat.getColor(this, textRes))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Activity-side preferences: credentials, protocol choice, selected server and the
        // WireGuard start time used by syncConnectionDurationDisplay. WireGuard service state is
        // read from a separate wg_service_prefs file.
        prefs = getSharedPreferences("vpnclient_android", MODE_PRIVATE)

        // Görünüm bağlantılarının kurulması
        flipper = findViewById(R.id.flipper)
        inputUsername = findViewById(R.id.inputUsername)
        inputPassword = findViewById(R.id.inputPassword)
        btnLogin = findViewById(R.id.btnLogin)
        txtLoginHint = findViewById(R.id.txtLoginHint)
        progressLogin = findViewById(R.id.progressLogin)

        btnSettings = findViewById(R.id.btnSettings)
        btnPower = findViewById(R.id.btnPower)
        txtStatus = findViewById(R.id.txtStatus)
        txtConnectionDuration = findViewById(R.id.txtConnectionDuration)

        radioProtocol = findViewById(R.id.radioProtocol)

        rdoVless = findViewById(R.id.rdoVless)

        rdoWireguard = findViewById(R.id.rdoWireguard)
        txtSelectedServer = findViewById(R.id.txtSelectedServer)
        txtSelectedServerPackage = findViewById(R.id.txtSelectedServerPackage)
        cardServer = findViewById(R.id.cardServer)
        cardPackageInfo = findViewById(R.id.cardPackageInfo)

        txtPackageCount = findViewById(R.id.txtPackageCount)
        txtExpiry = findViewById(R.id.txtExpiry)
        badgePackageCount = findViewById(R.id.badgePackageCount)
        btnRefresh = findViewById(R.id.btnRefresh)
        btnLogout = findViewById(R.id.btnLogout)
        progressServers = findViewById(R.id.progressServers)
        txtNoPackage = findViewById(R.id.txtNoPackage)

        connectRing = findViewById(R.id.connectRing)
        pulseRing1 = findViewById(R.id.pulseRing1)
        pulseRing2 = findViewById(R.id.pulseRing2)
        pulseRing3 = findViewById(R.id.pulseRing3)

        // Sürüm etiketi (paket bilgisinden; alınamazsa "3.5.0")
        findViewById<TextView?>(R.id.txtVersion)?.let { txtVersion ->
            val pkg = runCatching { packageManager.getPackageInfo(packageName, 0) }.getOrNull()
            // txtVersion is looked up as nullable so a layout without it is skipped; if the
            // package info lookup fails, the literal fallback is shown instead.
            txtVersion.text = getString(R.string.about_version, pkg?.versionName ?: "3.5.0")
        }

        // Start in the disconnected look; restoreVpnUiFromSession or onStart switches it when a
        // tunnel is found.
        applyDisconnectedStyle()

        // UI olay dinleyicileri
        btnSettings.setOnClickListener {
            val sheet = SettingsBottomSheet()
            sheet.show(supportFragmentManager, "SettingsBottomSheet")
        }

        // Sunucu kartı: sunucu seçim listesini açar
        cardServer.setOnClickListener {
            openServerSelectionSheet()
        }

        // Son seçilen protokolü geri yükle (sadece arayüz tarafı)
        val savedProtocol = prefs.getString("protocol", Protocol.VLESS.name)
        // isChecked is set before the change listener is attached, so restoring the saved protocol
        // triggers neither a disconnect nor a reselection.
        if (savedProtocol == Protocol.WIREGUARD.name) rdoWireguard.isChecked = true
        else rdoVless.isChecked = true

        // Protokol değişiminde:
        // 1) seçimi kaydet, 2) bağlantıyı temizle, 3) seçili sunucuyu güncelle
        radioProtocol.setOnCheckedChangeListener { _, _ ->
            prefs.edit().putString("protocol", getSelectedProtocol().name).apply()
            // Switching protocol while connected or connecting tears the tunnel down;
            // disconnectCurrent must run before connectedProtocol is nulled because it picks which
            // service to stop from that field.
            if (isConnectedUi || isConnectingVpn) {
                disconnectCurrent()
                setConnectedUi(false)
                connectedProtocol = null
                connectedKey = null
                pendingConnect = null
                updateEmptyState()
                updateStatusPill(StatusTone.DISCONNECTED)
            }

            // Then load the saved server, or the first one, from the newly selected protocol's
            // list.
            restoreSelectedServer()
            updateEmptyState()
        }

        // Giriş butonu: bilgi doğrulama ve güncel paket listesini almak için API çağrısı
        btnLogin.setOnClickListener {
            // Both fields are trimmed; if either is empty after trimming, the login stops with a
            // toast.
            val user = inputUsername.text?.toString()?.trim().orEmpty()
            val pass = inputPassword.text?.toString()?.trim().orEmpty()

            if (user.isEmpty() || pass.isEmpty()) {
                Toast.makeText(this, getString(R.string.toast_enter_credentials), Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }

            // Oturum bilgisini sakla ve sunucu listesini çekmek için API çağrısı
            prefs.edit().putString("username", user).putString("password", pass).apply()
            // The credentials were saved before the request, so Refresh and the next app start
            // reuse them even if this login fails.
            txtLoginHint.text = ""
            fetchServers(user, pass, showToast = true)
        }

        // Yeniden yükle butonu: kayıtlı bilgilerle sunucu listesini çeker
        btnRefresh.setOnClickListener {
            // Refresh reuses the credentials saved at login; after logout has removed the password
            // it asks for credentials instead.
            val user = prefs.getString("username", "") ?: ""
            val pass = prefs.getString("password", "") ?: ""

            if (user.isEmpty() || pass.isEmpty()) {
                Toast.makeText(this, getString(R.string.toast_enter_credentials), Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }

            fetchServers(user, pass, showToast = true)
        }

        // Çıkış: oturum ve paket listesini temizle + login ekranına dön
        btnLogout.setOnClickListener {
            // The tunnel is stopped while connectedProtocol still names it, then every list,
            // selection and package field is reset so the server screen keeps nothing from this
            // account.
            disconnectCurrent()
            // Only the password is removed; the startup check below needs both values, so the next
            // launch opens the login screen.
            prefs.edit().remove("password").apply()
            vlessServers = emptyList()
            wireguardServers = emptyList()
            // Passing null also deletes the persisted server name and config.
            updateSelectedServer(null)
            setConnectedUi(false)
            stopConnectionDurationTimer()
            connectedKey = null
            connectedProtocol = null
            currentSelectedServer = null
            userPackages = emptyList()
            currentExpiry = null
            currentPackageName = null
            currentUserId = null
            currentUsername = null
            updatePackageInfoUi()
            txtLoginHint.text = ""
            showLogin()
        }

        // Asıl bağlantı akışı:
        // - Başka bir protokol aktifse uyarı verilir.
        // - Sunucu seçili değilse seçim listesi açılır.
        // - VPN izni gerekiyorsa kullanıcı diyaloguna yönlendirilir.
        btnPower.setOnClickListener {
            // Taps are ignored while a connect is in flight.
            if (isConnectingVpn) return@setOnClickListener
            val activeProtocol = getCurrentActiveProtocol()
            // While a tunnel of the other protocol is up, the tap only shows a hint and changes
            // nothing.
            if (activeProtocol != null && activeProtocol != getSelectedProtocol()) {
                Toast.makeText(this, R.string.protocol_switch_disconnect_hint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!isConnectedUi) {
                // With no server picked, the tap opens the sheet if the account has any servers,
                // and otherwise shows the no-package toast.
                val server = currentSelectedServer
                if (server == null) {
                    if (vlessServers.isEmpty() && wireguardServers.isEmpty()) {
                        Toast.makeText(
                            this,
                            getString(R.string.no_service_package),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        openServerSelectionSheet()
                    }
                    return@setOnClickListener
                }
                val protocol = getSelectedProtocol()
                // prepare returns null when this app already holds VPN consent; otherwise the
                // returned intent opens the system consent dialog.
                val intent = VpnService.prepare(this)
                // The intent is stored first so vpnPrepareLauncher can resume it after the dialog;
                // on the direct path it is used and cleared at once.
                pendingConnect = PendingConnect(protocol, server.name, server.config)
                if (intent != null) {
                    vpnPrepareLauncher.launch(intent)
                } else {
                    connectWithSelectedProtocol(pendingConnect!!)
                    pendingConnect = null
                }
            } else {
                // When connected, the same button disconnects and resets the pill, style, timer
                // and connection identity.
                disconnectCurrent()
                updateStatusPill(StatusTone.DISCONNECTED)
                setConnectedUi(false)
                connectedKey = null
                connectedProtocol = null
                updateEmptyState()
            }
        }

        // Uygulama açıldığında: varsa kayıtlı kullanıcı bilgileriyle sunucu listesini yeniler, yoksa giriş ekranını açar
        val savedUser = prefs.getString("username", "") ?: ""
        val savedPass = prefs.getString("password", "") ?: ""
        // Saved credentials skip the login screen: the server page is shown, any running tunnel is
        // reflected, and a refresh without toasts reloads the lists.
        if (savedUser.isNotEmpty() && savedPass.isNotEmpty()) {
            showServers()
            // Shows a tunnel left running by the services in the pill, timer and power button
            // before the server lists arrive.
            restoreVpnUiFromSession()
            fetchServers(savedUser, savedPass, showToast = false)
        } else {
            updateStatusPill(StatusTone.IDLE)
            setConnectedUi(false)
            showLogin()
        }
    }

    override fun onStart() {
        super.onStart()
        registerVpnStatusReceiver()
        restoreVpnUiFromSession()
        // Any of three signals means a tunnel may be up: the UI flag, the session store, or a
        // running Xray backend for VLESS.
        if (isConnectedUi || VpnSessionStore.isConnected(this) || isVlessVpnActive()) {
            syncConnectionDurationDisplay()
            // The pulse and connected style are restarted only when the UI is in connected state,
            // because onStop halted the pulse.
            if (isConnectedUi) {
                startPulseAnimation()
                applyConnectedStyle()
            }
        }
    }

    override fun onStop() {
        // The receiver is live only between onStart and onStop; changes missed while stopped are
        // picked up by restoreVpnUiFromSession in the next onStart.
        unregisterVpnStatusReceiver()
        // durationStartMs is kept and only the ticks stop; onStart restarts them through
        // syncConnectionDurationDisplay.
        durationHandler.removeCallbacks(durationTickRunnable)
        // Clearing isPulseRunning lets startPulseAnimation run again in onStart instead of
        // returning early.
        if (isPulseRunning) {
            pulseHandler.removeCallbacksAndMessages(null)
            isPulseRunning = false
        }
        super.onStop()
    }

    override fun onDestroy() {
        durationHandler.removeCallbacks(durationTickRunnable)
        pulseHandler.removeCallbacksAndMessages(null)
        // shutdown lets a running login finish; its result is then dropped by runOnUiThreadSafe
        // because the activity is destroyed.
        executor.shutdown()
        super.onDestroy()
    }

    private fun registerVpnStatusReceiver() {
        // Returns at once when already registered, so repeated starts register only once.
        if (receiverRegistered) return
        val filter = IntentFilter("com.teldatra.android.action.VPN_STATUS")
        // On Android 13 and later the flag variant is used, marking the receiver as not exported
        // so broadcasts from other apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(vpnStatusReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(vpnStatusReceiver, filter)
        }
        receiverRegistered = true
    }

    private fun unregisterVpnStatusReceiver() {
        if (!receiverRegistered) return
        // An IllegalArgumentException means the receiver was not registered; it is ignored and the
        // flag is cleared either way.
        try {
            unregisterReceiver(vpnStatusReceiver)
        } catch (_: IllegalArgumentException) {
        }
        receiverRegistered = false
    }

    /**
     * Aktif bağlantının protokolünü döner; aktif bağlantı yoksa null.
     * VLESS yalnızca Xray backend hâlâ çalışıyorken bağlı sayılır.
     */
    internal fun getCurrentActiveProtocol(): Protocol? {
        // The checks run in a fixed order: a VLESS session with a live Xray backend wins over a
        // saved WireGuard config, and either of those wins over a pending connect.
        if (VpnSessionStore.isConnected(this) &&
            VpnSessionStore.getProtocol(this) == "VLESS" &&
            XrayBackend.isRunning()
        ) {
            return Protocol.VLESS
        }

        // WireGuard: kayıtlı config varsa bağlı sayılır.
        val wgSaved = getSharedPreferences("wg_service_prefs", MODE_PRIVATE)
            .getString("saved_config", null)
        // Any non-empty saved_config in wg_service_prefs counts as a WireGuard connection, without
        // looking at the tunnel itself.
        if (!wgSaved.isNullOrEmpty()) {
            return Protocol.WIREGUARD
        }

        // A recorded connecting state counts only when nothing is up; an unknown protocol string
        // gives null.
        if (VpnSessionStore.isConnecting(this)) {
            return when (VpnSessionStore.getProtocol(this)) {
                "WIREGUARD" -> Protocol.WIREGUARD
                "VLESS" -> Protocol.VLESS
                else -> null
            }
        }

        return null
    }

    /** VLESS tünelinin bağlı olup olmadığını döner. */
    internal fun isVlessVpnActive(): Boolean = getCurrentActiveProtocol() == Protocol.VLESS

    /** WireGuard bağlı. */
    private fun isWireGuardVpnActive(): Boolean =
        getCurrentActiveProtocol() == Protocol.WIREGUARD

    /** Arka plana alınıp geri dönüldüğünde veya ekran açıldığında servis durumunu UI'ya yansıtır. */
    internal fun restoreVpnUiFromSession() {
        // The stored generation is adopted first so the receiver accepts broadcasts for the
        // attempt the services are handling, even if this activity instance did not start it.
        connectGeneration = VpnSessionStore.getGeneration(this)

        // Each active protocol restores the connected state and timer; with nothing active, only a
        // recorded connecting state changes the UI, and otherwise the UI is left as it is.
        when (getCurrentActiveProtocol()) {
            Protocol.WIREGUARD -> {
                connectedProtocol = Protocol.WIREGUARD
                isConnectingVpn = false
                setConnectedUi(true)
                updateStatusPill(StatusTone.CONNECTED)
                // setConnectedUi above already started the timer from this activity's prefs; this
                // second call overrides it with the start time stored in wg_service_prefs, or now
                // if none is stored.
                val wgConnectedAt = getSharedPreferences("wg_service_prefs", MODE_PRIVATE)
                    .getLong(PREF_WG_CONNECTED_AT, 0L)
                startConnectionDurationTimer(
                    if (wgConnectedAt > 0L) wgConnectedAt else System.currentTimeMillis()
                )
            }
            Protocol.VLESS -> {
                connectedProtocol = Protocol.VLESS
                isConnectingVpn = false
                setConnectedUi(true)
                updateStatusPill(StatusTone.CONNECTED)
                // The start time comes from the session store; startConnectionDurationTimer
                // replaces a non-positive value with now.
                startConnectionDurationTimer(VpnSessionStore.ensureConnectedAt(this))
            }
            null -> {
                // Connecting with no tunnel up: show CONNECTING with the disconnected style and no
                // timer, and mark the attempt in flight so the power button ignores taps.
                if (VpnSessionStore.isConnecting(this)) {
                    isConnectingVpn = true
                    // Any protocol string other than WIREGUARD is taken as VLESS here, unlike
                    // getCurrentActiveProtocol, which returns null for unknown values.
                    connectedProtocol = when (VpnSessionStore.getProtocol(this)) {
                        "WIREGUARD" -> Protocol.WIREGUARD
                        else -> Protocol.VLESS
                    }
                    setConnectedUi(false)
                    stopConnectionDurationTimer()
                    updateStatusPill(StatusTone.CONNECTING)
                }
            }
        }
    }

    /** Seçilen protokole göre API'den gelen ilgili sunucu listesini açar. */
    private fun openServerSelectionSheet() {
        val protocol = getSelectedProtocol()
        val list = if (protocol == Protocol.WIREGUARD) wireguardServers else vlessServers
        // An empty list for the selected protocol shows the no-package toast instead of an empty
        // sheet.
        if (list.isEmpty()) {
            Toast.makeText(
                this,
                getString(R.string.no_service_package),
                Toast.LENGTH_LONG
            ).show()
            return
        }

        val savedName = prefs.getString(PREF_SELECTED_SERVER_NAME, null)
        val savedConfig = prefs.getString(PREF_SELECTED_SERVER_CONFIG, null)
        // Preselection order: the current server if it is still in the list by name and config,
        // then the persisted pair, else nothing.
        var currentServer = currentSelectedServer?.takeIf { current ->
            list.any { it.name == current.name && it.config == current.config }
        }
        if (currentServer == null &&
            !savedName.isNullOrEmpty() &&
            !savedConfig.isNullOrEmpty()
        ) {
            currentServer = list.firstOrNull {
                it.name == savedName && it.config == savedConfig
            }
        }

        // The sheet has its own Protocol enum, so the activity's value is mapped across.
        val sheetProtocol = if (protocol == Protocol.WIREGUARD)
            ServerSelectionBottomSheet.Protocol.WIREGUARD
        else
            ServerSelectionBottomSheet.Protocol.VLESS

        val sheet = ServerSelectionBottomSheet.newInstance(
            sheetProtocol,
            list,
            currentServer
        ) { selected ->
            currentSelectedServer = selected
            // The pick is persisted first, then used for a reconnect if a different server is
            // connected.
            updateSelectedServer(selected)
            maybeAutoReconnect(selected)
        }

        sheet.show(supportFragmentManager, "ServerSelectionSheet")
    }

    /**
     * API'den paket bilgilerini çekip mevcut sunucu listelerini güncelle.
     * Yenile / Giriş yap gibi aksiyonlarda çağrılır.
     */
    private fun fetchServers(
        username: String,
        password: String,
        showToast: Boolean
    ) {
        // Measured before loading: with a tunnel up or connecting, the pill keeps its connection
        // state instead of switching to LOADING.
        val isVpnActiveBeforeLoad = (getCurrentActiveProtocol() != null || VpnSessionStore.isConnecting(this))
        setLoading(true)
        if (!isVpnActiveBeforeLoad) {
            updateStatusPill(StatusTone.LOADING)
        }
        // On the login screen the hint text also reports progress.
        if (flipper.displayedChild == CHILD_LOGIN) {
            txtLoginHint.text = getString(R.string.status_servers_loading)
        }
        executor.execute {
            // Any exception from the call becomes a failed LoginResult carrying the exception's
            // message, so a UI callback is posted whether the call succeeds or throws.
            val result = try {
                ApiService.login(username, password)
            } catch (e: Exception) {
                // Hata durumunda da UI'ye geri dönüşü garanti altına al.
                Log.w("MainActivity", "fetchServers: login API failed", e)
                // Positional arguments: success is false, the message is the exception's, every
                // list argument is empty and the rest are null.
                LoginResult(
                    false,
                    e.message,
                    null,
                    null,
                    emptyList(),
                    emptyList(),
                    null,
                    null,
                    emptyList()
                )
            }

            Log.d(
                "MainActivity",
                "fetchServers result: success=${result.success} vless=${result.vlessServers.size} wireguard=${result.wireguardServers.size} message=${result.message}"
            )

            // The result goes back to the UI thread and is skipped if the activity is finishing or
            // destroyed by then.
            runOnUiThreadSafe(FetchServersCallback(this, result, showToast))
        }
    }

    /** Seçilen hesapta en az bir VLESS veya WireGuard sunucusu var mı? */
    internal fun hasAnyServicePackage(): Boolean =
        vlessServers.isNotEmpty() || wireguardServers.isNotEmpty()

    /** API'de bitiş tarihi gelen paket süresi dolmuş mu? */
    internal fun isServerExpired(server: ServerItem): Boolean {
        // Missing, blank or unparseable expiry values count as not expired.
        val raw = server.expiryDate?.trim() ?: return false
        if (raw.isBlank()) return false
        val expiry = parseExpiryDate(raw) ?: return false
        // Compared with the device's local date-time; a date-only value counts as expired from
        // midnight at the start of that day.
        return expiry.isBefore(LocalDateTime.now())
    }

    private fun parseExpiryDate(raw: String): LocalDateTime? {
        val trimmed = raw.trim()
        // Patterns are tried in order and the first one that parses the whole string wins; a value
        // matching none returns null.
        val formats = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd"
        )
        for (pattern in formats) {
            try {
                // A LocalDateTime cannot be built from a date-only pattern, so that case parses a
                // LocalDate and takes the start of the day.
                return if (pattern == "yyyy-MM-dd") {
                    LocalDate.parse(trimmed, DateTimeFormatter.ofPattern(pattern)).atStartOfDay()
                } else {
                    LocalDateTime.parse(trimmed, DateTimeFormatter.ofPattern(pattern))
                }
            } catch (_: Exception) {
                continue
            }
        }
        return null
    }

    /**
     * Only the list for the protocol checked on the radio group counts.
     */
    private fun hasServersForCurrentProtocol(): Boolean = when (getSelectedProtocol()) {
        Protocol.WIREGUARD -> wireguardServers.isNotEmpty()
        Protocol.VLESS -> vlessServers.isNotEmpty()
    }

    /** Sunucu yoksa boş durum mesajı gösterir ve bağlan butonunu devre dışı bırakır. */
    internal fun updateEmptyState() {
        val hasAnyService = hasAnyServicePackage()
        // The message shows when the account has no servers at all, or has some but none for the
        // selected protocol.
        val showEmptyMessage = !hasAnyService || !hasServersForCurrentProtocol()
        if (showEmptyMessage) {
            txtNoPackage.text = getString(R.string.no_service_package)
            txtNoPackage.visibility = View.VISIBLE
        } else {
            txtNoPackage.visibility = View.GONE
        }
        refreshConnectButtonEnabled()
    }

    /** Kullanıcının paket bilgilerini kartta göster. Paket yoksa gizle. */
    internal fun updatePackageInfoUi() {
        val count = userPackages.size
        // No packages hides the whole card and skips the fields below.
        if (count <= 0) {
            cardPackageInfo.visibility = View.GONE
            return
        }
        cardPackageInfo.visibility = View.VISIBLE
        badgePackageCount.text = count.toString()
        badgePackageCount.visibility = View.VISIBLE
        // Exactly one package uses its own singular string; three packages, for example, use
        // packages_count with 3.
        txtPackageCount.text = if (count == 1) {
            getString(R.string.packages_count_one)
        } else {
            getString(R.string.packages_count, count)
        }
        txtPackageCount.visibility = View.VISIBLE

        // Packages without an expiry are dropped before sorting with PackageExpiryComparator, and
        // the first one after sorting is shown; the filter is what makes the non-null assertion
        // below hold.
        val nearestExpiry = userPackages
            .filter { !it.expiryDate.isNullOrBlank() }
            .sortedWith(PackageExpiryComparator())
            .firstOrNull()
        if (nearestExpiry != null) {
            txtExpiry.text = getString(R.string.expiry_date, formatDisplayDate(nearestExpiry.expiryDate!!))
            txtExpiry.visibility = View.VISIBLE
        } else {
            txtExpiry.visibility = View.GONE
        }
    }

    /** "2026-12-31" → "31/12/2026" formatını döner */
    private fun formatDisplayDate(isoDate: String): String {
        // A year-month-day value like the one in the comment above is reordered into
        // day/month/year; any string that does not split into exactly three parts on '-' is
        // returned unchanged.
        val parts = isoDate.split("-")
        return if (parts.size == 3) "${parts[2]}/${parts[1]}/${parts[0]}" else isoDate
    }

    private fun refreshConnectButtonEnabled() {
        // Enabled only when no load is running and either a tunnel can be disconnected or the
        // selected protocol has servers to connect to.
        btnPower.isEnabled = !serversLoading &&
                (isConnectedUi || hasServersForCurrentProtocol())
    }

    /** VPN bağlıyken geçen süreyi anlık olarak güncelleyen sayaç */
    fun startConnectionDurationTimer(startMs: Long = System.currentTimeMillis()) {
        // A non-positive start falls back to now, so the label starts at 00:00.
        durationStartMs = if (startMs > 0L) startMs else System.currentTimeMillis()
        // The pending tick is removed first, so repeated calls still leave a single tick chain.
        durationHandler.removeCallbacks(durationTickRunnable)
        refreshConnectionDurationLabel()
        durationHandler.postDelayed(durationTickRunnable, 1000L)
    }

    internal fun stopConnectionDurationTimer() {
        // Zeroing the start also hides the label on the next refresh and keeps a tick that is
        // already running from rescheduling.
        durationStartMs = 0L
        durationHandler.removeCallbacks(durationTickRunnable)
        txtConnectionDuration.visibility = View.GONE
        // The WireGuard start time in this activity's prefs is also forgotten, so the next
        // connected state records a fresh one in syncConnectionDurationDisplay.
        prefs.edit().remove(PREF_WG_CONNECTED_AT).apply()
    }

    private fun refreshConnectionDurationLabel() {
        if (durationStartMs <= 0L) {
            txtConnectionDuration.visibility = View.GONE
            return
        }
        // Clamped at zero so a start time ahead of the device clock shows 00:00 instead of a
        // negative duration.
        val elapsedMs = (System.currentTimeMillis() - durationStartMs).coerceAtLeast(0L)
        txtConnectionDuration.text = getString(
            R.string.connection_duration,
            formatDuration(elapsedMs)
        )
        txtConnectionDuration.visibility = View.VISIBLE
    }

    private fun formatDuration(elapsedMs: Long): String {
        // Whole seconds, truncated. Example: 3725000 ms is 3725 s, or 1 h 2 min 5 s, shown as
        // 1:02:05; 65000 ms has no hours and shows as 01:05.
        val totalSec = elapsedMs / 1000
        val hours = totalSec / 3600
        val minutes = (totalSec % 3600) / 60
        val seconds = totalSec % 60
        return if (hours > 0) {
            "%d:%02d:%02d".format(hours, minutes, seconds)
        } else {
            "%02d:%02d".format(minutes, seconds)
        }
    }

    /**
     * Seçili protokole göre kayıtlı sunucuyu geri yükler; kayıt yoksa ilk sunucuyu seçer.
     * Bu sırada otomatik yeniden bağlanma bastırılır.
     */
    internal fun restoreSelectedServer() {
        // Both exits below clear the flag again before returning.
        suppressAutoReconnect = true
        val savedName = prefs.getString(PREF_SELECTED_SERVER_NAME, null)
        val savedConfig = prefs.getString(PREF_SELECTED_SERVER_CONFIG, null)

        // Without a saved pair, the first server of the selected protocol is used, or none if that
        // list is empty.
        if (savedName.isNullOrEmpty() || savedConfig.isNullOrEmpty()) {
            val list = if (getSelectedProtocol() == Protocol.WIREGUARD) wireguardServers else vlessServers
            val first = list.firstOrNull()
            currentSelectedServer = first
            updateSelectedServer(first)
            suppressAutoReconnect = false
            updateEmptyState()
            return
        }

        val list = if (getSelectedProtocol() == Protocol.WIREGUARD) wireguardServers else vlessServers
        // A saved pair that is not in the current list, for example after switching protocol,
        // falls back to the list's first server.
        val match = list.firstOrNull { it.name == savedName && it.config == savedConfig } ?: list.firstOrNull()

        // updateSelectedServer sets currentSelectedServer and rewrites the persisted pair to this
        // server.
        if (match != null) {
            updateSelectedServer(match)
        } else {
            // Bu protokolde sunucu yok; seçim temizlenir.
            currentSelectedServer = null
            updateSelectedServer(null)
        }

        suppressAutoReconnect = false
        updateEmptyState()
    }

    /**
     * Bir `PendingConnect` niyetini, onaylandıktan sonra seçilen protokole göre başlatır.
     */
    private fun connectWithSelectedProtocol(pending: PendingConnect) {
        // Only one attempt runs at a time; a call made while connecting is ignored.
        if (isConnectingVpn) return
        // A previous connection is torn down first, which bumps the generation once; the increment
        // below bumps it again for this attempt.
        if (connectedProtocol != null) {
            disconnectCurrent()
        }
        // Example: connected at generation 5, picking another server disconnects to 6 in
        // maybeAutoReconnect and connects here at 7, so broadcasts stamped 5 or 6 are dropped.
        connectGeneration++
        VpnSessionStore.saveGeneration(this, connectGeneration)
        connectedProtocol = pending.protocol
        // Recorded before the service answers, so maybeAutoReconnect treats this server as the
        // connected one straight away.
        connectedKey = buildKey(pending.protocol, pending.config)
        updateStatusPill(StatusTone.CONNECTING)

        when (pending.protocol) {
            Protocol.WIREGUARD -> {
                // WireGuard switches to the connected style at once, before the service reports
                // anything; connectWireGuard then marks the attempt as in flight.
                setConnectedUi(true)
                connectWireGuard(pending.name, pending.config)
            }
            Protocol.VLESS -> {
                // VLESS foreground servis üzerinden başlatılır.
                isConnectingVpn = true
                requestNotificationPermissionIfNeeded()
                // VLESS keeps the disconnected style here and shows only the CONNECTING pill.
                startVlessServiceConnect(pending.name, pending.config)
            }
        }
    }

    /**
     * VLESS bağlantısını foreground servis üzerinden başlatır.
     * MainActivity yalnızca servise CONNECT intent'i gönderir.
     *
     * Servis başlatılamazsa uygulama çökmez; arayüz bağlı değil durumuna döner
     * ve hata kullanıcıya gösterilir.
     */
    private fun startVlessServiceConnect(serverName: String, config: String) {
        // The extra_generation sent here is the value the receiver compares with connectGeneration
        // when a status broadcast carries one.
        val intent = Intent(this, VpnTunnelService::class.java).apply {
            action = "com.teldatra.android.action.CONNECT"
            putExtra("extra_protocol", "VLESS")
            putExtra("extra_config", config)
            putExtra("extra_server_name", serverName)
            putExtra("extra_generation", connectGeneration)
        }
        // Any Throwable from the start is caught; the connection fields are reset and FAILED is
        // shown with the exception's message or the fallback text.
        try {
            ContextCompat.startForegroundService(this, intent)
        } catch (t: Throwable) {
            Log.e("MainActivity", "startForegroundService failed", t)
            isConnectingVpn = false
            setConnectedUi(false)
            connectedProtocol = null
            connectedKey = null
            updateStatusPill(StatusTone.FAILED)
            Toast.makeText(
                this,
                t.message ?: getString(R.string.status_connect_failed),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun runOnUiThreadSafe(action: () -> Unit) {
        // Checked before posting and again when the action runs, because the activity can finish
        // in between.
        if (isFinishing || isDestroyed) return
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread
            action()
        }
    }

    internal fun setLoading(loading: Boolean) {
        // Each progress bar shows only on its own screen; the flipper's current child decides
        // which one.
        serversLoading = loading
        // Giriş ekranında sadece ProgressBar'ı göster
        progressLogin.visibility = if (loading && flipper.displayedChild == CHILD_LOGIN) View.VISIBLE else View.GONE
        // Sunucu ekranında diğer ProgressBar'ı göster
        progressServers.visibility = if (loading && flipper.displayedChild == CHILD_SERVERS) View.VISIBLE else View.GONE
        // Butonlar etkin veya pasifleşir
        btnLogin.isEnabled = !loading
        btnSettings.isEnabled = !loading
        btnRefresh.isEnabled = !loading
        btnLogout.isEnabled = !loading
        radioProtocol.isEnabled = !loading
        rdoVless.isEnabled = !loading
        rdoWireguard.isEnabled = !loading
        cardServer.isEnabled = !loading
        // The power button follows the combined rule in refreshConnectButtonEnabled rather than
        // only the loading flag.
        refreshConnectButtonEnabled()
    }

    /**
     * The radio group is the only source of the selected protocol; VLESS is chosen whenever
     * WireGuard is not checked.
     */
    private fun getSelectedProtocol(): Protocol {
        return if (rdoWireguard.isChecked) Protocol.WIREGUARD else Protocol.VLESS
    }

    // --- ViewFlipper navigation helpers ---

    private fun showLogin() {
        flipper.displayedChild = CHILD_LOGIN
        // The package card belongs to the server screen and is hidden whenever login is shown.
        cardPackageInfo.visibility = View.GONE
    }

    internal fun showServers() {
        // Aynı ekran zaten açıksa tekrar geçiş yapılmaz.
        if (flipper.displayedChild != CHILD_SERVERS) {
            flipper.displayedChild = CHILD_SERVERS
        }
    }

    /** Sunucu seçimini UI + hafıza ile senkronlar. */
    internal fun updateSelectedServer(server: ServerItem?) {
        // Every selection change goes through here, so the card text and the persisted name/config
        // pair stay in step; null shows '-' and deletes the pair.
        currentSelectedServer = server
        txtSelectedServer.text = server?.name ?: "-"
        val pkgName = server?.packageName
        // The package line is hidden for a null server or a blank package name.
        if (!pkgName.isNullOrBlank()) {
            txtSelectedServerPackage.text = pkgName
            txtSelectedServerPackage.visibility = View.VISIBLE
        } else {
            txtSelectedServerPackage.visibility = View.GONE
        }
        if (server != null) {
            prefs.edit()
                .putString(PREF_SELECTED_SERVER_NAME, server.name)
                .putString(PREF_SELECTED_SERVER_CONFIG, server.config)
                .apply()
        } else {
            prefs.edit()
                .remove(PREF_SELECTED_SERVER_NAME)
                .remove(PREF_SELECTED_SERVER_CONFIG)
                .apply()
        }
    }

    /** Güç tuşu stilini, süre sayacını ve animasyonu bağlı / bağlı değil durumlarına göre değiştirir. */
    internal fun setConnectedUi(connected: Boolean) {
        isConnectedUi = connected

        // Order matters when connecting: the timer sync needs isConnectedUi, set above, to pass
        // its guard when the session store holds no connection.
        if (!connected) {
            stopConnectionDurationTimer()
            stopPulseAnimation()
            applyDisconnectedStyle()
        } else {
            syncConnectionDurationDisplay()
            startPulseAnimation()
            applyConnectedStyle()
        }

        // Called last so the button state sees the new isConnectedUi.
        refreshConnectButtonEnabled()
    }

    /** Bağlı olmayan hâl: bağlı değil arka planı ve halkaları. */
    private fun applyDisconnectedStyle() {
        btnPower.setBackgroundResource(R.drawable.bg_connect_circle_disconnected)
        connectRing.setBackgroundResource(R.drawable.bg_connect_ring_disconnected)
        pulseRing1.setBackgroundResource(R.drawable.bg_connect_ring_disconnected)
        pulseRing2.setBackgroundResource(R.drawable.bg_connect_ring_disconnected)
        pulseRing3.setBackgroundResource(R.drawable.bg_connect_ring_disconnected)
    }

    /** Bağlı hâl: bağlı arka planı ve halkaları. */
    private fun applyConnectedStyle() {
        btnPower.setBackgroundResource(R.drawable.bg_connect_circle_connected)
        connectRing.setBackgroundResource(R.drawable.bg_connect_ring_connected)
        pulseRing1.setBackgroundResource(R.drawable.bg_connect_ring_connected)
        pulseRing2.setBackgroundResource(R.drawable.bg_connect_ring_connected)
        pulseRing3.setBackgroundResource(R.drawable.bg_connect_ring_connected)
    }

    /**
     * Bağlantı süresi sayacını aktif protokolün kayıtlı başlangıç zamanıyla eşitler.
     */
    private fun syncConnectionDurationDisplay() {
        // Without any sign of a connection the timer is left untouched.
        if (!isConnectedUi && !VpnSessionStore.isConnected(this) && !isVlessVpnActive()) {
            return
        }
        // Where the start time comes from depends on connectedProtocol; null is treated like
        // VLESS.
        val startMs = when (connectedProtocol) {
            Protocol.WIREGUARD -> {
                val wgAt = prefs.getLong(PREF_WG_CONNECTED_AT, 0L)
                // A missing WireGuard start time is set to now and saved, so later syncs count
                // from the same moment.
                if (wgAt > 0L) {
                    wgAt
                } else {
                    val now = System.currentTimeMillis()
                    prefs.edit().putLong(PREF_WG_CONNECTED_AT, now).apply()
                    now
                }
            }
            // A non-positive value from the session store falls back to now.
            Protocol.VLESS, null -> VpnSessionStore.ensureConnectedAt(this).let {
                if (it > 0L) it else System.currentTimeMillis()
            }
        }
        startConnectionDurationTimer(startMs)
    }

    /**
     * Bağlıyken farklı bir sunucu seçilirse mevcut bağlantıyı kesip
     * yeni sunucuya yeniden bağlanır.
     */
    private fun maybeAutoReconnect(server: ServerItem?) {
        // Only a pick made while connected, not while connecting and not during
        // restoreSelectedServer, can trigger a reconnect.
        if (suppressAutoReconnect) return
        if (isConnectingVpn) return
        if (!isConnectedUi) return
        if (server == null) return

        val protocol = getSelectedProtocol()
        val newKey = buildKey(protocol, server.config)
        // Same protocol and config as the live connection: nothing to do.
        if (newKey == connectedKey) return

        // connectedProtocol is cleared after disconnecting so connectWithSelectedProtocol does not
        // disconnect and bump the generation a second time.
        disconnectCurrent()
        connectedProtocol = null
        connectedKey = null

        // From here the flow matches a power-button connect: the consent dialog if needed,
        // otherwise an immediate connect.
        val intent = VpnService.prepare(this)
        pendingConnect = PendingConnect(protocol, server.name, server.config)
        if (intent != null) {
            vpnPrepareLauncher.launch(intent)
        } else {
            connectWithSelectedProtocol(pendingConnect!!)
            pendingConnect = null
        }
    }

    // --- Kabarcık animasyonu (halka büyüyüp soluyor) ---

    private fun startPulseAnimation() {
        // Returns early while already running, so the rings are not started twice.
        if (isPulseRunning) return
        isPulseRunning = true

        // Başlangıç durumu
        pulseRing1.alpha = 0f
        pulseRing2.alpha = 0f
        pulseRing3.alpha = 0f
        pulseRing1.scaleX = PULSE_MIN_SCALE; pulseRing1.scaleY = PULSE_MIN_SCALE
        pulseRing2.scaleX = PULSE_MIN_SCALE; pulseRing2.scaleY = PULSE_MIN_SCALE
        pulseRing3.scaleX = PULSE_MIN_SCALE; pulseRing3.scaleY = PULSE_MIN_SCALE

        // İlk halkayı hemen başlat
        runPulseRing(pulseRing1, 0)
        // İkinci halka: 2 saniyenin 1/3'ü kadar gecikmeli
        runPulseRing(pulseRing2, PULSE_OFFSET)
        // Üçüncü halka: 2 saniyenin 2/3'ü kadar gecikmeli
        runPulseRing(pulseRing3, PULSE_OFFSET * 2)
    }

    internal fun runPulseRing(ring: View, delayMs: Long) {
        // The ring starts after delayMs on pulseHandler, so stopPulseAnimation can cancel starts
        // that have not fired yet.
        pulseHandler.postDelayed({
            // A start that fires after the pulse was stopped does nothing.
            if (!isPulseRunning) return@postDelayed

            // Scale grows on an accelerating curve while alpha falls from 0.9 to 0 over the same
            // 2000 ms, so the ring is gone as it reaches 1.22.
            val scaleXAnim = ObjectAnimator.ofFloat(ring, "scaleX", PULSE_MIN_SCALE, PULSE_MAX_SCALE).apply {
                duration = PULSE_DURATION
                interpolator = AccelerateInterpolator(1.5f)
            }
            val scaleYAnim = ObjectAnimator.ofFloat(ring, "scaleY", PULSE_MIN_SCALE, PULSE_MAX_SCALE).apply {
                duration = PULSE_DURATION
                interpolator = AccelerateInterpolator(1.5f)
            }
            val alphaAnim = ObjectAnimator.ofFloat(ring, "alpha", 0.9f, 0f).apply {
                duration = PULSE_DURATION
                interpolator = AccelerateInterpolator(1.0f)
            }

            val animSet = AnimatorSet().apply {
                playTogether(scaleXAnim, scaleYAnim, alphaAnim)
                addListener(PulseRingAnimatorListener(this@MainActivity, ring))
            }
            animSet.start()
        }, delayMs)
    }

    private fun stopPulseAnimation() {
        // Clearing the flag and the handler queue stops any further ring starts.
        isPulseRunning = false
        pulseHandler.removeCallbacksAndMessages(null)

        // Halkaları hızlıca söndür
        val fadeOut1 = ObjectAnimator.ofFloat(pulseRing1, "alpha", pulseRing1.alpha, 0f).apply {
            duration = 300
            interpolator = AccelerateInterpolator()
        }
        val fadeOut2 = ObjectAnimator.ofFloat(pulseRing2, "alpha", pulseRing2.alpha, 0f).apply {
            duration = 300
            interpolator = AccelerateInterpolator()
        }
        val fadeOut3 = ObjectAnimator.ofFloat(pulseRing3, "alpha", pulseRing3.alpha, 0f).apply {
            duration = 300
            interpolator = AccelerateInterpolator()
        }

        // Each ring fades from its current alpha to 0 over 300 ms, so the rings vanish smoothly
        // wherever they were in their pulse.
        AnimatorSet().apply {
            playTogether(fadeOut1, fadeOut2, fadeOut3)
            start()
        }
    }

    private fun buildKey(protocol: Protocol, config: String): String {
        // Example: VLESS with config cfg gives VLESS|cfg; the same config under WireGuard gives a
        // different key.
        return "${protocol.name}|$config"
    }

    /**
     * WireGuard bağlantısını WireGuardService üzerinden başlatır.
     */
    private fun connectWireGuard(name: String, configText: String) {
        requestNotificationPermissionIfNeeded()
        // Marked in flight before the service is started, so power-button taps are ignored from
        // here on.
        isConnectingVpn = true
        updateStatusPill(StatusTone.CONNECTING)
        // The connecting state is recorded so getCurrentActiveProtocol and restoreVpnUiFromSession
        // can show CONNECTING if the activity is recreated before the tunnel is up.
        VpnSessionStore.saveConnecting(this, "WIREGUARD", configText, name)
        WireGuardService.startConnection(applicationContext, name, configText)
    }

    private fun disconnectCurrent() {
        // The generation is bumped first so the receiver ignores later broadcasts from the attempt
        // being torn down.
        connectGeneration++
        VpnSessionStore.saveGeneration(this, connectGeneration)

        // The in-flight flag is cleared even when nothing was connected.
        isConnectingVpn = false

        // Dispatch reads connectedProtocol, so callers must not clear it before calling; with null
        // only the generation and the flag change.
        when (connectedProtocol) {
            Protocol.WIREGUARD -> {
                disconnectWireGuard()
            }
            Protocol.VLESS -> {
                disconnectVless()
            }
            null -> Unit
        }
    }

    private fun disconnectWireGuard() {
        WireGuardService.stopConnection(applicationContext)
    }

    private fun disconnectVless() {
        // Servise DISCONNECT gönderilir ve oturum kaydı temizlenir.
        val intent = Intent(this, VpnTunnelService::class.java).apply {
            action = "com.teldatra.android.action.DISCONNECT"
        }
        // The DISCONNECT intent goes out through a plain startService, and the session record is
        // cleared right away without waiting for the service.
        startService(intent)
        VpnSessionStore.clear(this)
    }

    // -----------------------------
    // VPN izni sonuç işleyicisi
    // -----------------------------

    private val vpnPrepareLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // Kullanıcı VPN izni verdi; bekleyen bağlantı başlatılır
                val pending = pendingConnect
                // The launcher is registered while the activity is constructed, as the Activity
                // Result API requires registration before the activity starts. Only a granted
                // dialog starts the stored intent, and a refusal shows the PERMISSION pill.
                if (pending != null) {
                    connectWithSelectedProtocol(pending)
                }
            } else {
                // İzin verilmedi
                updateStatusPill(StatusTone.PERMISSION)
            }
            // Cleared on both outcomes so a later dialog cannot reuse an old intent.
            pendingConnect = null
        }

    /**
     * The answer is not used; connecting goes ahead whether or not notifications are allowed.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
            // Sonuç kullanılmaz.
        }

    private fun requestNotificationPermissionIfNeeded() {
        // Notification permission is requested at runtime only from Android 13.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        // Requested on every connect until it is granted.
        notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Uygulama pil optimizasyonundan muaf değilse kullanıcıdan muafiyet ister. */
    private fun suggestBatteryOptimizationExemption() {
        // Any exception, such as no activity handling the settings intent, is swallowed.
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // The settings screen opens only when the app is not already exempt.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:$packageName")
                }
                startActivity(intent)
            }
        } catch (_: Exception) {
        }
    }
}
