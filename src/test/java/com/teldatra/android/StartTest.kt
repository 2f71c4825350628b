/*
 * Checks what MainActivity shows at launch. With no saved credentials it shows the login form;
 * with credentials already in preferences it shows the server screen, which then loads its list
 * from the local AccountServer.
 */
package com.teldatra.android

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import org.robolectric.RuntimeEnvironment
import com.teldatra.android.host.AccountServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun withoutSavedCredentialsTheLoginScreenShows() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the queued startup work before checking the screen.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(0, activity.findViewById<ViewFlipper>(R.id.flipper).displayedChild)
        assertTrue(activity.findViewById<View>(R.id.inputUsername).isShown)
        assertTrue(activity.findViewById<View>(R.id.inputPassword).isShown)
        assertTrue(activity.findViewById<View>(R.id.btnLogin).isShown)
    }

    @Test
    fun withSavedCredentialsTheServerScreenShowsAndRefreshes() {
        AccountServer.start()
        // Written with commit, so they are saved synchronously before the activity is built and
        // reads them.
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("vpnclient_android", Context.MODE_PRIVATE).edit()
            .putString("username", "minh").putString("password", "minh-pass-2026").commit()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The server screen shows at once; the list arrives later, so the test waits for it.
        assertEquals(1, activity.findViewById<ViewFlipper>(R.id.flipper).displayedChild)
        TestHost.idleUntil("servers loaded") { activity.vlessServers.isNotEmpty() }
        assertEquals("Singapore", activity.findViewById<TextView>(R.id.txtSelectedServer).text.toString())
    }
}
