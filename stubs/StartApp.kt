// Host launcher, not app code: Robolectric stands in for the Android host. It does the host's part
// only (creates VpnApp from the manifest and launches MainActivity, with the account server
// stand-in running) and prints what the first screen shows. README: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.teldatra.android.host

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.ViewFlipper
import com.google.android.material.textfield.TextInputLayout
import com.teldatra.android.MainActivity
import com.teldatra.android.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        AccountServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Let a start-up refresh finish (both progress bars gone), at most 20 s.
        val deadline = System.currentTimeMillis() + 20_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            val busy = listOf(R.id.progressLogin, R.id.progressServers)
                .any { activity.findViewById<View>(it).visibility == View.VISIBLE }
            if (!busy) break
            Thread.sleep(100)
        } while (System.currentTimeMillis() < deadline)
        val flipper = activity.findViewById<ViewFlipper>(R.id.flipper)
        println("== ${activity.title} — screen ${flipper.displayedChild} ==")
        show(flipper.currentView, "")
    }

    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val line = when (view) {
            is TextInputLayout -> "[field] ${view.hint}"
            is EditText -> view.text.takeIf { it.isNotEmpty() }?.let { "  \"$it\"" }
            is CompoundButton -> "(${if (view.isChecked) "x" else " "}) ${view.text}"
            is android.widget.Button -> "[button] ${view.text}"
            is ImageButton -> "[button] ${view.contentDescription}"
            is TextView -> view.text.takeIf { it.isNotEmpty() }?.toString()
            else -> null
        }
        line?.let { println(indent + it) }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), indent)
    }
}
