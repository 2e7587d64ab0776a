/*
 * Robolectric tests of the settings screens and the PIN flows, each run against its own stub
 * servers. servers() copies the stub data to a temp directory with extra settings and starts
 * StubServers on it. signIn() signs in and builds the screen the login intent names, after
 * checking which one that is. The tests then drive views and dialogs through small helpers that
 * click, idle the main looper and press LDialogFragment buttons, and read the results from the
 * preferences, toasts and started intents. The call order is always servers, then signIn, then the
 * screens, and @After closes the app only when signIn has run.
 */
package com.telvofen.time.settings

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.appwidget.AppWidgetManager
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.google.android.material.textfield.TextInputLayout
import com.iangclifton.android.floatlabel.FloatLabel
import com.telvofen.time.R
import com.telvofen.time.TelvofenTimeApp
import com.telvofen.time.activity.LoginActivity
import com.telvofen.time.activity.MainActivity
import com.telvofen.time.activity.PassCodeActivity
import com.telvofen.time.activity.SingleFragmentActivity
import com.telvofen.time.core.model.entity.EventLog
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.testing.SignedInApp
import com.telvofen.time.testing.SignedInApp.Companion.click
import com.telvofen.time.testing.SignedInApp.Companion.pickTimekeeper
import com.telvofen.time.testing.SignedInApp.Companion.shown
import com.telvofen.time.testing.SignedInApp.Companion.waitFor
import com.telvofen.time.ui.dialog.lsupport.ChangePassCodeLDialog
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.dialog.lsupport.ListBasedDialog
import com.telvofen.time.ui.fragment.FingerprintDialog
import com.telvofen.time.ui.model.NameDisplay
import com.telvofen.time.ui.view.NavigationMenuItem
import com.telvofen.time.ui.view.preferences.PreferenceString
import com.telvofen.time.utils.PassCodeManager
import com.telvofen.time.widget.provider.CreateMemoWidgetProvider
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
@Config(application = TelvofenTimeApp::class)
class SettingsJobsTest {
    /**
     * This is lateinit because each test signs in against its own servers. The isInitialized check
     * in stop() covers a test that fails before signIn.
     */
    private lateinit var app: SignedInApp
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Each access builds a PreferencesManager over the application context, so assertions read
     * what is stored at that moment.
     */
    private val prefs get() = PreferencesManager(context)

    @After
    fun stop() {
        if (::app.isInitialized) app.close()
    }

    /**
     * The server stand-ins with these settings added to those of stubs/time-server/data.json, and
     * jdoe given these timekeepers (a copy of the data read through the stubs.dir property).
     */
    private fun servers(vararg settings: Pair<String, String>, timekeepers: List<String> = listOf("TK1")): StubServers {
        // The stub data is copied to a fresh temp directory, so edits never touch the shared files
        // under stubs/.
        val dir = Files.createTempDirectory("stubs")
        val json = ObjectMapper()
        val data = json.readTree(Path.of("stubs/time-server/data.json").toFile()) as ObjectNode
        // ObjectNode.put replaces a key that is already there, so a given pair overrides the
        // stub's own value for that setting.
        settings.forEach { (key, value) -> (data.get("settings") as ObjectNode).put(key, value) }
        (data.get("users").get(0) as ObjectNode).putArray("timekeepers").apply { timekeepers.forEach { add(it) } }
        // The copy keeps the time-server/ and directory/ layout that StubServers expects under
        // stubs.dir.
        Files.createDirectories(dir.resolve("time-server"))
        json.writeValue(dir.resolve("time-server/data.json").toFile(), data)
        Files.createDirectories(dir.resolve("directory"))
        Files.copy(Path.of("stubs/directory/domains.json"), dir.resolve("directory/domains.json"))
        // The property is set only while StubServers.start() runs and is cleared in finally, so a
        // later plain start doesn't pick up this directory.
        System.setProperty("stubs.dir", dir.toString())
        try {
            return StubServers.start()
        } finally {
            System.clearProperty("stubs.dir")
        }
    }

    /** Signs jdoe in against [servers]; returns the screen the login opened, started. */
    private fun <T : Activity> signIn(servers: StubServers, screen: Class<T>, timekeeper: String? = null): ActivityController<T> {
        app = SignedInApp(servers, timekeeper)
        // Server settings decide where the login goes; for example, passwordrequired "Y" makes it
        // start PassCodeActivity instead of MainActivity.
        assertEquals(screen.name, app.started.component?.className)
        // The activity is built from that same intent and set up, so it sees the extras the login
        // put there.
        return Robolectric.buildActivity(screen, app.started).setup()
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Toggling clicks the prefBoolValue child inside the preference row, not the row itself.
     */
    private fun Activity.toggle(id: Int) = findViewById<View>(id).findViewById<View>(R.id.prefBoolValue).performClick()
    private fun latestToast() = ShadowToast.getTextOfLatestToast()

    private fun FragmentActivity.dialog(tag: String): LDialogFragment? {
        // Idling first lets pending fragment transactions commit; until they do, a tag lookup can
        // return null.
        shadowOf(Looper.getMainLooper()).idle()
        return supportFragmentManager.findFragmentByTag(tag) as LDialogFragment?
    }

    /** Presses a dialog's button (1: positive), whose listener runs after the ripple. */
    private fun LDialogFragment.press(button: Int) {
        assertTrue(getButton(button).performClick())
        // Advancing the main looper by one second lets that delayed listener run before the caller
        // checks its effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * A depth-first search for the first ListView. A leaf that is not a ViewGroup throws on the
     * cast, runCatching turns that into null and firstNotNullOf moves on. If no ListView exists,
     * it throws.
     */
    private fun findList(view: View): ListView = if (view is ListView) view else
        (0 until (view as ViewGroup).childCount).firstNotNullOf { runCatching { findList(view.getChildAt(it)) }.getOrNull() }

    /** The device's fingerprint service, as Robolectric provides it, with one enrolled finger. */
    private fun enrollFingerprint(): ShadowFingerprintManager {
        // The fingerprint feature, detected hardware and one enrolled finger together are what the
        // first test needs for the app to offer fingerprint unlock.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        return Shadow.extract<ShadowFingerprintManager>(context.getSystemService(FingerprintManager::class.java)).apply {
            setIsHardwareDetected(true)
            setDefaultFingerprints(1)
        }
    }

    /** The app leaves the screen as the system tells it (all its windows hidden), and comes back. */
    private fun backgroundAndBack(main: ActivityController<out Activity>): Intent? {
        main.pause().stop()
        // The memory trim is delivered to the application context between stop and start, as the
        // system does when every window is hidden.
        context.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        main.start().resume()
        // This is the next started activity, or null if coming back started none.
        return shadowOf(main.get()).nextStartedActivity
    }

    /** Opens Settings from the main screen's drawer. */
    private fun openSettings(main: MainActivity) {
        val drawer = main.findViewById<ListView>(R.id.drawer_list)
        // The SETTINGS row is found by comparing adapter items; first() throws if the drawer
        // doesn't list it.
        shadowOf(drawer).performItemClick((0 until drawer.adapter.count).first { drawer.adapter.getItem(it) == NavigationMenuItem.SETTINGS })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the screen the activity asked for last (a SingleFragmentActivity). */
    private fun Activity.openedScreen(): AppCompatActivity {
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(SingleFragmentActivity::class.java.name, intent.component?.className)
        // The screen is built from the captured intent, so it shows the fragment that intent asks
        // for.
        return Robolectric.buildActivity(SingleFragmentActivity::class.java, intent).setup().get()
    }

    /** Types a PIN twice in the change-PIN dialog and saves it. */
    private fun FragmentActivity.setPinInDialog(pin: String) {
        val dialog = dialog(ChangePassCodeLDialog.TAG)!!
        dialog.requireView().findViewById<TextInputLayout>(R.id.floatLabelLayout1).editText!!.setText(pin)
        // The same PIN goes into both fields, so the dialog's match check passes.
        dialog.requireView().findViewById<TextInputLayout>(R.id.floatLabelLayout2).editText!!.setText(pin)
        dialog.press(1)
    }

    @Test
    fun a_required_pin_is_created_after_login_then_asked_after_the_background_and_fingerprint_unlocks() {
        // Fingerprint is enrolled before sign-in, so the PIN screen can offer it right after the
        // PIN is created.
        val sensor = enrollFingerprint()
        // With passwordrequired "Y" and a minimum length of 4, the login opens PIN creation, and
        // "1234" meets that length.
        val create = signIn(servers("passwordrequired" to "Y", "minpasswordlength" to "4"), PassCodeActivity::class.java).get()
        create.type(R.id.pass_code, "1234")
        create.type(R.id.confirm_pass_code, "1234")
        create.click(R.id.btn_create_pass_code)
        // fingerprint is offered; taking it stores the PIN and opens the main screen
        create.dialog(LDialogFragment.TAG.ENABLE_FINGERPRINT_DIALOG.name)!!.press(1)
        assertEquals("1234", prefs.passCode)
        assertTrue(prefs.isFingerprintEnabled)
        val opened = shadowOf(create).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, opened).setup()
        // The main screen opened right after creating the PIN asks for nothing.
        assertEquals(null, shadowOf(main.get()).nextStartedActivity)

        // Once the PIN is set, coming back from the background starts PassCodeActivity.
        val ask = backgroundAndBack(main)!!
        assertEquals(PassCodeActivity::class.java.name, ask.component?.className)
        val enter = Robolectric.buildActivity(PassCodeActivity::class.java, ask).setup().get()
        // The PIN screen shows the fingerprint dialog because fingerprint was enabled above.
        waitFor("the fingerprint dialog") { enter.supportFragmentManager.fragments.any { it is FingerprintDialog } }
        enter.type(R.id.pass_code, "9999")
        enter.click(R.id.btn_enter_pass_code)
        assertEquals("Wrong PIN. 2 attempts left", latestToast())
        // A wrong PIN leaves the screen open.
        assertFalse(enter.isFinishing)
        sensor.authenticationSucceeds()
        // Two seconds of looper time let the authentication callback run and the screen finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(enter.isFinishing)
        // The PassCodeManager singleton records that the PIN was entered, so the screen is not
        // asked for again.
        assertTrue(PassCodeManager.getInstance().isPinEntered)
    }

    @Test
    fun the_pin_is_set_changed_and_disabled_from_settings() {
        // The default stub data needs no PIN, so the login opens MainActivity directly and the PIN
        // starts out "Disabled".
        val main = signIn(StubServers.start(), MainActivity::class.java).get()
        openSettings(main)
        assertEquals("Disabled", main.findViewById<PreferenceString>(R.id.prefPassCode).value)
        main.click(R.id.prefPassCode)
        val pinScreen = main.openedScreen()
        // Enabling the PIN opens the change-PIN dialog, and the PIN is stored only once that
        // dialog is saved.
        pinScreen.toggle(R.id.prefEnablePin)
        pinScreen.setPinInDialog("1111")
        assertEquals("1111", prefs.passCode)
        pinScreen.finish()

        // with a PIN set, settings ask for it before the PIN settings open
        main.click(R.id.prefPassCode)
        // With a PIN set, the opened screen first asks for it. After the right PIN and an idle,
        // the same screen shows the PIN settings, which is why ask is used below.
        val ask = main.openedScreen()
        ask.type(R.id.pass_code, "1111")
        ask.click(R.id.btn_enter_pass_code)
        shadowOf(Looper.getMainLooper()).idle()
        ask.click(R.id.prefChangePin)
        ask.setPinInDialog("2222")
        assertEquals("2222", prefs.passCode)
        ask.toggle(R.id.prefEnablePin)
        // Disabling the PIN removes it from the preferences entirely.
        assertEquals(null, prefs.passCode)
    }

    @Test
    fun each_setting_changes_what_it_names() {
        // The user gets two timekeepers, so the picker later has one to switch to, and the support
        // address setting feeds the feedback mail.
        val servers = servers("supportemail" to "help@example.com", timekeepers = listOf("TK1", "TK3"))
        val main = signIn(servers, MainActivity::class.java, timekeeper = "TK1").get()
        openSettings(main)
        main.click(R.id.prefValidationDisplay)
        val names = main.dialog(LDialogFragment.TAG.NAME_DISPLAY_DIALOG.name) as ListBasedDialog
        val rows = findList(names.requireView())
        // The row is taken at the position equal to the enum's id, so this relies on the rows
        // being listed in id order.
        rows.adapter.getView(NameDisplay.ID_NAME.id, null, rows).performClick()
        names.press(1)
        // -1 is only the default when nothing is stored, so a match shows the choice was saved.
        assertEquals(NameDisplay.ID_NAME.id, prefs.getNameDisplayId(-1))
        assertEquals(NameDisplay.ID_NAME.getName(), main.findViewById<PreferenceString>(R.id.prefValidationDisplay).value)

        // The dashboard hint is marked seen first, so the reset has something to undo.
        prefs.setHighlightSeen(PreferencesManager.TAG_DASHBOARD, true)
        main.click(R.id.prefShowHintsAgain)
        assertFalse(prefs.isHighlightSeen(PreferencesManager.TAG_DASHBOARD))
        assertEquals("The hints will be shown again", latestToast())

        // a memo widget on the home screen follows the entry creation mode
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        // A memo widget is placed before memo mode is toggled, so the widget's update after the
        // toggle can be checked.
        val widget = widgets.createWidget(CreateMemoWidgetProvider::class.java, R.layout.widget_create_memo)
        main.toggle(R.id.prefMemoMode)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.memoMode)
        // The widget's button label now names a memo.
        assertEquals("Add memo", widgets.getViewFor(widget).findViewById<TextView>(R.id.btn_name).text.toString())

        // The starting value is read rather than assumed, and the toggle must flip it.
        val captured = prefs.showCapturedTime()
        assertTrue(main.shown(R.id.prefShowCapturedTime))
        main.toggle(R.id.prefShowCapturedTime)
        assertEquals(!captured, prefs.showCapturedTime())

        main.click(R.id.prefFeedback)
        // Feedback starts a chooser that wraps an ACTION_SENDTO mail intent.
        val mail = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The mailto address comes from the supportemail setting the stub servers were given.
        assertEquals("mailto:help@example.com", mail.dataString)

        assertTrue(main.findViewById<TextView>(R.id.versionTv).text.toString().endsWith("Version 2022.2.2.895"))

        // another of the user's timekeepers is picked from the list the server offers
        main.click(R.id.prefTimekeeper)
        // Picking a timekeeper opens another single-fragment screen with the server's list.
        val picker = main.openedScreen()
        pickTimekeeper(picker, "TK3")
        // The preference changes and the picker finishes, which happens after the server call
        // below.
        waitFor("the new timekeeper") { prefs.timekeeperId == "TK3" && picker.isFinishing }
        assertTrue(servers.time.calls().contains("SelectTimekeeper"))
    }

    @Test
    fun event_logs_are_listed_filtered_opened_sent_and_cleared() {
        val main = signIn(StubServers.start(), MainActivity::class.java).get()
        // A warning is logged before the screen opens, so the list has a known row to find.
        ServiceManager.getEventLogService().log(EventLog.LogType.WARNING, "Disk nearly full", null)
        openSettings(main)
        main.click(R.id.prefEventLog)
        val logs = main.openedScreen()
        val list = logs.findViewById<ListView>(R.id.event_log_lv)
        // The adapter is read on every call, so the result follows the current filter and
        // contents.
        fun shown() = (0 until list.adapter.count).map { list.adapter.getItem(it) as EventLog }
        waitFor("the logs") { list.adapter != null && shown().any { it.description == "Disk nearly full" } }
        // At least one INFO row is there before filtering, so the filter's effect shows.
        assertTrue(shown().any { it.type == EventLog.LogType.INFO })
        // Clicking the INFO checkbox removes INFO rows from the list.
        logs.findViewById<View>(R.id.info_cb).performClick()
        waitFor("the filter") { shown().none { it.type == EventLog.LogType.INFO } }

        // The row is found by description because filtering moves positions.
        shadowOf(list).performItemClick(shown().indexOfFirst { it.description == "Disk nearly full" })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Disk nearly full", logs.findViewById<TextView>(R.id.event_log_description).text.toString())
        // Going back returns from the detail view to the list, so the menu items below act on the
        // list.
        logs.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(shadowOf(logs).clickMenuItem(R.id.send_event_logs))
        // Sending starts a chooser wrapping ACTION_SEND with the log file as EXTRA_STREAM.
        val send = shadowOf(logs).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val file = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.telvofen.time", file.authority)
        // The file is read through the content resolver under the app's authority, as a receiving
        // app would read it.
        assertTrue(context.contentResolver.openInputStream(file)!!.reader().readText().contains("Disk nearly full"))

        assertTrue(shadowOf(logs).clickMenuItem(R.id.clear_event_logs))
        waitFor("the cleared list") { shown().isEmpty() }
    }

    @Test
    fun seven_taps_on_the_version_open_the_database_settings_which_edit_a_setting() {
        val main = signIn(StubServers.start(), MainActivity::class.java).get()
        openSettings(main)
        // Six taps start nothing. peekNextStartedActivity doesn't consume the intent, so a started
        // one would still show up.
        repeat(6) { main.click(R.id.versionTv) }
        assertEquals(null, shadowOf(main).peekNextStartedActivity())
        main.click(R.id.versionTv)
        val screen = main.openedScreen()
        val list = findList(screen.findViewById(R.id.fragment))
        // Rows read "identifier = value"; the stub data's poll interval is 900.
        shadowOf(list).performItemClick((0 until list.adapter.count).first { list.adapter.getItem(it) == "pollseconds = 900" })
        val edit = screen.dialog(LDialogFragment.TAG.EDIT_SETTING_DIALOG.name)!!
        edit.requireView().findViewById<FloatLabel>(R.id.floatLabel1).editText.setText("600")
        edit.press(1)
        // The edit reaches SettingsService, so the new value is read, and the list is refreshed
        // with it.
        assertEquals(600, SettingsService.getPollSeconds())
        assertTrue((0 until list.adapter.count).any { list.adapter.getItem(it) == "pollseconds = 600" })
    }

    @Test
    fun the_servers_forced_encryption_shows_its_dialog_which_opens_the_security_settings() {
        // Storage encryption is reported inactive before sign-in; only then does the
        // forced-encryption setting lead to a dialog.
        Shadow.extract<ShadowDevicePolicyManager>(context.getSystemService(DevicePolicyManager::class.java))
            .setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE)
        val main = signIn(servers("forcedeviceencryptionandroid" to "Y"), MainActivity::class.java).get()
        val dialog = main.dialog(LDialogFragment.TAG.FORCE_ENCRYPTION_DIALOG.name)!!
        assertEquals("Your organization requires this device to be encrypted.", dialog.requireView().findViewById<TextView>(R.id.message).text.toString())
        // Button 0 of this dialog opens the system security settings.
        dialog.press(0)
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun pin_rules_length_match_retries_and_the_lock_that_signs_out() {
        // maxchangepasswordtrials "2" allows two PIN attempts after the app comes back.
        val servers = servers("passwordrequired" to "Y", "minpasswordlength" to "4", "maxchangepasswordtrials" to "2")
        val create = signIn(servers, PassCodeActivity::class.java).get()
        create.type(R.id.pass_code, "12")
        create.type(R.id.confirm_pass_code, "12")
        create.click(R.id.btn_create_pass_code)
        // "12" is shorter than the minimum of 4, so nothing is stored.
        assertEquals("The PIN must have at least 4 characters", latestToast())
        create.type(R.id.pass_code, "1234")
        create.type(R.id.confirm_pass_code, "1235")
        create.click(R.id.btn_create_pass_code)
        assertEquals("The PINs don't match", latestToast())
        // PINs that don't match store nothing.
        assertEquals(null, prefs.passCode)
        // Only the confirmation is typed again; the first field still holds "1234".
        create.type(R.id.confirm_pass_code, "1234")
        create.click(R.id.btn_create_pass_code)
        assertEquals("1234", prefs.passCode)

        // The main screen is built from the intent PIN creation started.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(create).nextStartedActivity).setup()
        val enter = Robolectric.buildActivity(PassCodeActivity::class.java, backgroundAndBack(main)).setup().get()
        enter.type(R.id.pass_code, "0000")
        enter.click(R.id.btn_enter_pass_code)
        // With two trials allowed, one wrong PIN leaves one.
        assertEquals("Wrong PIN. 1 attempt left", latestToast())
        enter.type(R.id.pass_code, "0000")
        enter.click(R.id.btn_enter_pass_code)
        // the last attempt locks: the user is signed out and the PIN goes with the data
        enter.dialog(LDialogFragment.TAG.PIN_INCORRECT_SIGN_OUT.name)!!.press(0)
        // Sign-out ends on LoginActivity. peek is used so the intent stays available while waitFor
        // polls.
        waitFor("the sign-out") { shadowOf(enter).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        assertFalse(prefs.isLoggedIn)
        // Signing out removes the PIN along with the login.
        assertEquals(null, prefs.passCode)
    }
}
