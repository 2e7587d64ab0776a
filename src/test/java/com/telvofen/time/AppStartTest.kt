/*
 * Robolectric tests that boot the real application and its launcher activity, and check where a
 * start leads for a given stored login state and setting. Before each test the preferences and the
 * settings cache are wiped, and StubServers run once for the whole class. The first test also
 * draws the login screen with native graphics and writes it out as a PNG. The other tests inspect
 * the next started activity, or the dialog shown after an unauthorized response.
 */
package com.telvofen.time

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.telvofen.common.login.Fragment.EmailFragment
import com.telvofen.time.activity.LoginActivity
import com.telvofen.time.activity.MainActivity
import com.telvofen.time.activity.PassCodeActivity
import com.telvofen.time.core.model.entity.EventLog
import com.telvofen.time.core.model.entity.Setting
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.dao.DatabaseHelper
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.ui.dialog.lsupport.InfoDialog
import java.io.File
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StubServers

/**
 * The app's start, as the launcher starts it: the Application named by the manifest, then the
 * manifest's launcher activity. The first test is the README's start: it saves the screen to
 * target/start/login.png (or the path in the property start.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * Robolectric creates this Application for the current test from the class the manifest names.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = PreferencesManager(app)

    /** The preferences live in a static store that outlives each test's application. */
    @Before
    fun freshPreferences() {
        // Clearing here keeps the registration flag that one test sets from reaching the next. The
        // settings cache is dropped for the same reason.
        preferences.clear(false)
        SettingsService.clearCache()
    }

    /**
     * The cache is dropped again afterwards, so settings cached during a test, such as the
     * required PIN, are not left for whatever runs next.
     */
    @After
    fun clearSettings() = SettingsService.clearCache()

    private fun launch(): LoginActivity {
        // This resolves the launcher intent through the package manager, so a manifest without a
        // launcher entry fails here on the null check.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        // Idling the main looper runs posted work, such as fragment transactions and redirects,
        // before the test inspects the activity.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun a_fresh_install_starts_on_the_login_screen_asking_for_the_email() {
        // This confirms that the manifest names the app's own Application class.
        assertTrue(app is TelvofenTimeApp)
        val activity = launch()

        assertTrue(activity.supportFragmentManager.fragments.any { it is EmailFragment })
        assertTrue(activity.findViewById<EditText>(com.telvofen.common.login.R.id.emailEditor).isShown)
        // No ERROR entries may be logged during the start. Comparing descriptions puts any logged
        // errors in the failure message.
        val errors = ServiceManager.getEventLogService().getEventLogs(arrayOf(EventLog.LogType.ERROR))
        assertEquals(emptyList<String>(), errors.map { it.description })

        // The screenshot is saved only after every check has passed; the system property start.png
        // overrides the output path.
        save(activity.window.decorView, File(System.getProperty("start.png", "target/start/login.png")))
    }

    @Test
    fun a_logged_in_user_goes_straight_to_the_main_screen() {
        // The registered flag alone makes the start skip the login screen.
        preferences.putIsRegistered(true)
        val activity = launch()

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra(LoginActivity.ARG_LOGGED_IN, false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun a_logged_in_user_without_the_required_pin_is_asked_to_create_one() {
        preferences.putIsRegistered(true)
        // This stores the "passwordrequired" setting as true, so the start demands a PIN.
        DatabaseHelper.getHelper().settingDAO.createOrUpdateOrDeleteEntity(
            Setting().apply { identifier = "passwordrequired"; name = SettingsService.TRUE_VALUE })
        val activity = launch()

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(PassCodeActivity::class.java.name, next.component!!.className)
        // The start must pass 1 under "fragment"; a missing extra falls back to 0 and fails the
        // check.
        assertEquals(1, next.getIntExtra("fragment", 0))
    }

    @Test
    fun a_device_unregistered_on_the_server_returns_to_login_showing_why() {
        // This mimics the server rejecting the device. The handler is expected to start
        // LoginActivity from the application.
        ServiceManager.getExceptionHandler().onUnauthorized(null, app)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)

        // The intent from the handler is replayed into a new activity, so its extras decide which
        // dialog is shown.
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog is looked up by its tag, and the cast fails the test if the fragment under
        // that tag is not an InfoDialog.
        val dialog = activity.supportFragmentManager.findFragmentByTag("AUTH_STATUS") as InfoDialog
        assertEquals("Your device was unregistered on server. Please contact system administrator", dialog.message)
    }

    private fun save(view: View, file: File) {
        // The bitmap is sized from the laid-out decor view. A width or height of 0 would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect. The use block closes the
        // stream even if compress fails.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /**
         * This field is kept between the class hooks so that stopServers can close what
         * startServers opened.
         */
        private var servers: StubServers? = null

        /** The start brings up the server stand-ins the app talks to, as the README's start does. */
        @JvmStatic
        @BeforeClass
        fun startServers() {
            servers = StubServers.start()
        }

        @JvmStatic
        @AfterClass
        fun stopServers() {
            // The null check skips closing when startServers never assigned a value.
            servers?.close()
        }
    }
}
