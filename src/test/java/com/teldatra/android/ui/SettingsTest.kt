/*
 * Robolectric tests of MainActivity's settings sheet: the theme switch, the language dialog, the
 * account, about and licence dialogs, and the privacy policy screen. Each test drives one
 * MainActivity through `controller`. `openSettings` either reuses a sheet that survived a
 * recreation or clicks the settings button and waits for the sheet. Results are checked in three
 * places: the activity's configuration, the "vpnclient_android" shared preferences, and the latest
 * dialog or started intent. For the language tests, `systemAppliesAppLocales` plays the system's
 * part by turning the stored app locale into Robolectric qualifiers and recreating the activity.
 */
package com.teldatra.android.ui

import android.app.LocaleManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.appbar.MaterialToolbar
import com.teldatra.android.MainActivity
import com.teldatra.android.R
import com.teldatra.android.TestHost
import com.teldatra.android.VpnApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test-class instance for each test method, so every test starts with its
     * own activity, already taken through create, start, resume and visible by `setup()`. After
     * `recreate()` the controller holds a new activity, which is why the helpers call
     * `controller.get()` each time instead of keeping a reference.
     */
    private val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** The settings sheet, opened with the settings button unless it is still up (a recreated screen restores it). */
    private fun openSettings(): View {
        val open = controller.get().supportFragmentManager.findFragmentByTag("SettingsBottomSheet")
        // The view is checked as well as the fragment, because `requireView()` throws when a
        // tagged fragment has no view yet.
        if (open?.view != null) return open.requireView()
        controller.get().findViewById<View>(R.id.btnSettings).performClick()
        TestHost.idleUntil("settings shown") {
            controller.get().supportFragmentManager.findFragmentByTag("SettingsBottomSheet")?.view != null
        }
        // The fragment is looked up again after the wait, since it did not exist before the click.
        return controller.get().supportFragmentManager.findFragmentByTag("SettingsBottomSheet")!!.requireView()
    }

    /**
     * This throws a ClassCastException if the latest dialog is not an androidx AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * The `!!` fails for a dialog that has no plain message view, such as the language list.
     */
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * The infix `and` binds tighter than `==`, so the night bits are masked out of uiMode first
     * and then compared.
     */
    private fun isNight() = controller.get().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    @Test
    fun themeSwitchTurnsDarkAndBackAndVpnAppAppliesItAtTheNextStart() {
        TestHost.forgetEarlierActivities()
        openSettings().findViewById<View>(R.id.switchTheme).performClick()
        TestHost.idleUntil("dark") { isNight() }
        // The default of 0 only comes back if the key was never written. The sheet stores 2 after
        // switching to dark and 1 after switching back to light.
        assertEquals(2, app.getSharedPreferences("vpnclient_android", Context.MODE_PRIVATE).getInt("pref_theme", 0))

        // The theme change recreates the screen, so `openSettings` returns the restored sheet
        // instead of clicking the button again.
        openSettings().findViewById<View>(R.id.switchTheme).performClick()
        TestHost.idleUntil("light") { !isNight() }
        assertEquals(1, app.getSharedPreferences("vpnclient_android", Context.MODE_PRIVATE).getInt("pref_theme", 0))

        // The next start: a new process begins following the system, then VpnApp applies the choice.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        (app as VpnApp).onCreate()
        // The stored 1 makes VpnApp's start set MODE_NIGHT_NO, overriding the follow-system
        // default set just above.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    /** The system's part: it gives the app the locales it asked LocaleManager for and recreates it. */
    private fun systemAppliesAppLocales() {
        val locales = app.getSystemService(LocaleManager::class.java).applicationLocales
        // Only the first locale's language becomes the qualifier, for example "en", so any region
        // part is dropped.
        RuntimeEnvironment.setQualifiers(locales[0].language)
        controller.recreate()
    }

    private fun chooseLanguage(index: Int) {
        openSettings().findViewById<View>(R.id.settingLanguage).performClick()
        TestHost.idleUntil("language dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The view argument is null, and the position and id are both the index. As the test below
        // asserts, index 1 gives English strings and index 0 restores the default Vietnamese ones.
        latestDialog().listView.performItemClick(null, index, index.toLong())
        systemAppliesAppLocales()
    }

    @Test
    fun languageChoiceTurnsTheStringsEnglishAndBack() {
        // This is a lambda so that each call reads the activity that the latest recreation
        // produced.
        val login = { controller.get().findViewById<TextView>(R.id.btnLogin).text.toString() }
        assertEquals("Đăng nhập", login())

        chooseLanguage(1)
        assertEquals("Log in", login())
        assertEquals("en", app.getSharedPreferences("vpnclient_android", Context.MODE_PRIVATE).getString("pref_language", null))

        chooseLanguage(0)
        assertEquals("Đăng nhập", login())
    }

    @Test
    fun accountAboutAndLicenceDialogsShowTheirText() {
        // `commit()` writes synchronously, so the username is stored before the sheet's account
        // row reads it.
        app.getSharedPreferences("vpnclient_android", Context.MODE_PRIVATE).edit().putString("username", "minh").commit()
        val sheet = openSettings()
        // The sheet's window spans most of the screen, so its rows are not squeezed.
        assertTrue(sheet.rootView.width > app.resources.displayMetrics.widthPixels * 9 / 10)

        sheet.findViewById<View>(R.id.settingAccount).performClick()
        assertTrue(latestDialog().message().contains("minh"))
        latestDialog().dismiss()

        sheet.findViewById<View>(R.id.settingAbout).performClick()
        val about = latestDialog().message()
        // The about text must contain `about_version` formatted with "3.5.0", as well as the
        // description string.
        assertTrue(about.contains(app.getString(R.string.about_version, "3.5.0")))
        assertTrue(about.contains(app.getString(R.string.about_description)))
        latestDialog().dismiss()

        sheet.findViewById<View>(R.id.settingLicenses).performClick()
        assertTrue(latestDialog().message().contains("hev-socks5-tunnel"))
    }

    @Test
    fun privacyPolicyShowsItsSectionsLinksAndClosesWithTheBackArrow() {
        openSettings().findViewById<View>(R.id.settingPrivacy).performClick()
        // Robolectric only records the started intent. The test therefore builds
        // PrivacyPolicyActivity itself from that intent.
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(PrivacyPolicyActivity::class.java.name, intent.component?.className)
        val privacy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, intent).setup().get()

        val container = privacy.findViewById<LinearLayout>(R.id.privacyContainer)
        // Only the container's direct children are collected, so text nested in the contact row is
        // not part of `shown`.
        val texts = (0 until container.childCount).map { container.getChildAt(it) }
        val shown = texts.filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(shown.contains(app.getString(R.string.privacy_section_1_title)))
        // List items appear with a "• " prefix in front of their string.
        assertTrue(shown.contains("• " + app.getString(R.string.privacy_section_11_item_5)))
        assertTrue(shown.contains(app.getString(R.string.privacy_commitment_title)))

        // `single()` fails unless exactly one direct child is a LinearLayout, namely the contact
        // row. Its child 1 opens the mailto link and its child 2 opens the web page.
        val contact = texts.filterIsInstance<LinearLayout>().single()
        contact.getChildAt(1).performClick()
        assertEquals("mailto:privacy@teldatra.example", shadowOf(privacy).nextStartedActivity.data.toString())
        contact.getChildAt(2).performClick()
        val web = shadowOf(privacy).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://teldatra.example/privacy", web.data.toString())

        val toolbar = privacy.findViewById<MaterialToolbar>(R.id.toolbarPrivacy)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        assertTrue(privacy.isFinishing)
    }
}
