package com.teldatra.android

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import java.time.Duration
import com.teldatra.android.api.LoginResult
import com.teldatra.android.api.PackageInfo
import com.teldatra.android.api.ServerItem
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer

/** The host's part in tests: idling the main looper, creating and starting the services the app asks for. */
object TestHost {
    /**
     * The connected screen's pulse rings restart themselves forever. With frames paused the host's
     * clock no longer jumps ahead for each frame, so idling ends; idleUntil then moves the clock
     * on a frame at a time.
     */
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /**
     * Screens of earlier tests in this JVM are never destroyed (no host finishes them), and AppCompat
     * keeps their delegates weakly: a night-mode change would recreate every one of them, nested,
     * until the stack overflows. Collecting them first leaves only the current test's screens.
     */
    fun forgetEarlierActivities() {
        System.gc()
        System.runFinalization()
    }

    fun idleUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (condition()) return
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The next service start the app asked for, as the OS would deliver it. */
    fun nextStartedService(): Intent {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertNotNull("the app started no service", intent)
        return intent
    }

    private var running = mutableMapOf<String, ServiceController<out Service>>()
    private var runningFor: Application? = null
    private var startId = 0

    /**
     * Delivers every service start the app asked for, as the OS would: to the running instance,
     * or to a new one once the last one stopped itself.
     */
    fun deliverStartedServices() {
        val app = RuntimeEnvironment.getApplication()
        if (runningFor !== app) {
            running = mutableMapOf()
            runningFor = app
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component!!.className
            var controller = running[name]
            if (controller != null && shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                controller = null
            }
            if (controller == null) {
                @Suppress("UNCHECKED_CAST")
                controller = Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
                running[name] = controller
            }
            controller!!.get().onStartCommand(intent, 0, ++startId)
        }
    }

    fun <T : Service> startService(cls: Class<T>, intent: Intent, startId: Int = 1): ServiceController<T> =
        Robolectric.buildService(cls, intent).create().startCommand(0, startId)

    /** Types the credentials and taps Log in, then waits for the answer. */
    fun logIn(activity: MainActivity, username: String, password: String) {
        activity.findViewById<EditText>(R.id.inputUsername).setText(username)
        activity.findViewById<EditText>(R.id.inputPassword).setText(password)
        activity.findViewById<View>(R.id.btnLogin).performClick()
        idleUntil("login answer") { activity.findViewById<View>(R.id.btnLogin).isEnabled }
    }

    /** Taps the server card and waits for the server sheet; returns its view. */
    fun openServerSheet(activity: MainActivity): View {
        activity.findViewById<View>(R.id.cardServer).performClick()
        idleUntil("sheet shown") { activity.supportFragmentManager.findFragmentByTag("ServerSelectionSheet")?.view != null }
        return activity.supportFragmentManager.findFragmentByTag("ServerSelectionSheet")!!.requireView()
    }

    /** Hands a login result to the activity as fetchServers does. */
    fun signIn(activity: MainActivity, vless: List<ServerItem> = emptyList(), wireguard: List<ServerItem> = emptyList()) {
        val packages = (vless + wireguard).mapNotNull { s ->
            s.packageName?.let { PackageInfo(it, s.name, s.expiryDate.orEmpty()) }
        }
        FetchServersCallback(
            activity,
            LoginResult(true, null, 1, "user", vless, wireguard, null, null, packages),
            false
        ).invoke()
    }
}
