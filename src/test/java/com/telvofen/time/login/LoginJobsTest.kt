/*
 * Robolectric tests of signing in, starting from LoginActivity, against local servers from
 * stubs.StubServers whose received calls are recorded and checked. Each test walks a flow by hand:
 * it types into views, clicks, waits for a view or dialog, then takes the intent the activity
 * tried to start from a shadow and builds the next activity from it, since Robolectric launches
 * nothing itself. Results are read from PreferencesManager, the database helper and the server's
 * call list. freshStart resets the static preferences and database state before each test. stop
 * tears down the servers, WorkManager's static instances and the settings cache afterwards.
 */
package com.telvofen.time.login

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.android.material.textfield.TextInputLayout
import com.telvofen.time.R
import com.telvofen.time.TelvofenTimeApp
import com.telvofen.time.activity.LoginActivity
import com.telvofen.time.activity.MainActivity
import com.telvofen.time.core.entity.LoginType
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.dao.DatabaseHelper
import com.telvofen.time.synchronization.SyncWorkerScheduler
import com.telvofen.time.testing.SignedInApp.Companion.click
import com.telvofen.time.testing.SignedInApp.Companion.online
import com.telvofen.time.testing.SignedInApp.Companion.pickTimekeeper
import com.telvofen.time.testing.SignedInApp.Companion.shown
import com.telvofen.time.testing.SignedInApp.Companion.waitFor
import com.telvofen.time.testing.SignedInApp
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.dialog.lsupport.YesNoDialog
import com.telvofen.time.ui.view.NavigationMenuItem
import com.telvofen.time.utils.DatabaseHelperProxy
import java.net.HttpURLConnection
import java.net.URL
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.RedirectUriReceiverActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The login jobs from the launcher, as a new user meets them, against the server stand-ins. These
 * tests drive the sign-in itself; tests of signed-in jobs use testing/SignedInApp.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TelvofenTimeApp::class)
class LoginJobsTest {
    /**
     * A var so that a test can restart the servers midway, as the restart test does.
     */
    private var servers = stubs.StubServers.start()
    /**
     * A getter, so each use makes a PreferencesManager for the current application and reads the
     * current values.
     */
    private val prefs get() = PreferencesManager(RuntimeEnvironment.getApplication())

    /**
     * The app keeps its preferences store and database helper in statics: made again for this test's application, as its start makes them.
     * The device is online.
     */
    @Before
    fun freshStart() {
        online()
        PreferencesManager::class.java.getDeclaredField("provider").apply { isAccessible = true }.set(null, null)
        PreferencesManager(RuntimeEnvironment.getApplication())
        // Released before it is made again, so the helper belongs to this test's application and
        // is not carried over from the last test.
        DatabaseHelperProxy.releaseHelper()
        DatabaseHelperProxy.initHelper(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() {
        SignedInApp.settle()
        servers.close()
        // Queued work is cancelled and both WorkManagerImpl singletons are cleared by reflection,
        // so the next test's application gets a new WorkManager rather than one bound to this one.
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).cancelAllWork()
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        SettingsService.clearCache()
    }

    /**
     * With a null intent, Robolectric builds the activity with a default launch intent.
     */
    private fun launch(intent: Intent? = null): Activity =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * The message of the latest dialog, but only while it is showing; otherwise null. Tests wait
     * for this to become non-null.
     */
    private fun dialogText(): String? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    /**
     * Throws ClassCastException if the latest dialog is not an AppCompat AlertDialog.
     */
    private fun pressOk() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * Peeks rather than takes, so the MainActivity intent stays queued and signOut or the
     * deep-link test can still build the main screen from it.
     */
    private fun Activity.startedMain() = shadowOf(this).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name
    /** The login screen started anew (the screens started before it passed over). */
    private fun startedLogin(): Intent {
        var next: Intent? = null
        // Each probe drains the application's queue of started activities until it finds a
        // LoginActivity intent; intents for other screens are taken and dropped. generateSequence
        // ends at the first null, so an empty queue ends the probe without a match.
        waitFor("the login screen") {
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .firstOrNull { it.component?.className == LoginActivity::class.java.name }?.also { next = it } != null
        }
        return next!!
    }

    /**
     * Sorted so the comparison does not depend on the database's row order.
     */
    private fun narratives() = DatabaseHelper.getHelper().narrativeDAO.queryForAll().map { it.name }.sorted()

    /** The launcher's e-mail screen; [email] is typed and sent. */
    private fun enterEmail(email: String): Activity = launch().apply {
        waitFor("the e-mail screen") { shown(R.id.emailEditor) }
        type(R.id.emailEditor, email)
        click(R.id.goButton)
    }

    private fun signIn(activity: Activity, login: String, password: String) {
        // The wait also requires the activity indicator to be hidden, so the fields are not filled
        // while the screen is still busy.
        waitFor("the credentials screen") { activity.shown(R.id.usernameEditor) && !activity.shown(R.id.activityIndicator) }
        activity.type(R.id.usernameEditor, login)
        activity.type(R.id.passwordEditor, password)
        activity.click(R.id.signInButton)
    }

    @Test
    fun email_one_environment_credentials_register_and_first_sync_open_the_main_screen() {
        val activity = enterEmail("jdoe@example.com")
        signIn(activity, "jdoe", "Secret-1")
        waitFor("the main screen") { activity.startedMain() }
        assertEquals(servers.time.url(), prefs.baseUrl)
        assertEquals("TK1", prefs.timekeeperId)
        assertTrue(prefs.isLoggedIn)
        // A non-empty registration id shows the Register call's answer was stored.
        assertTrue(prefs.registrationId.isNotEmpty())
        assertTrue(servers.time.calls().containsAll(listOf("Register", "SynchronizeValidation", "SynchronizeEntries")))
        // The narratives come from the first validation sync.
        assertEquals(listOf("Call", "Draft"), narratives())
    }

    @Test
    fun empty_malformed_or_unknown_addresses_and_a_wrong_password_are_refused() {
        val activity = launch()
        waitFor("the e-mail screen") { activity.shown(R.id.emailEditor) }
        val go = activity.findViewById<android.view.View>(R.id.goButton)
        activity.type(R.id.emailEditor, "")
        // Go stays disabled both for empty text and for an address with nothing after the at sign.
        assertFalse(go.isEnabled)
        activity.type(R.id.emailEditor, "jdoe@")
        assertFalse(go.isEnabled)
        activity.type(R.id.emailEditor, "nobody@unknown.example")
        activity.click(R.id.goButton)
        // An address the directory does not know brings a dialog that points to entering the
        // server address manually.
        waitFor("the directory's refusal") { dialogText() != null }
        assertEquals("We could not find your firm registration information. To proceed, enter the server address manually.", dialogText())
        ShadowDialog.getLatestDialog().dismiss()

        activity.type(R.id.emailEditor, "jdoe@example.com")
        activity.click(R.id.goButton)
        // After a known address, a wrong password is refused with the server's message, and
        // nothing is saved as logged in.
        signIn(activity, "jdoe", "wrong")
        waitFor("the server's refusal") { dialogText() != null }
        assertEquals("Invalid username or password are specified", dialogText())
        assertFalse(prefs.isLoggedIn)
    }

    @Test
    fun several_environments_are_offered_and_a_timekeeper_is_chosen_when_the_server_has_no_default() {
        val activity = enterEmail("asmith@corp.example.com")
        waitFor("the environment list") { activity.shown(R.id.environment_list) }
        val environments = activity.findViewById<ListView>(R.id.environment_list)
        // The adapter count includes footer rows, so the footers are subtracted: two environments
        // remain.
        assertEquals(2, environments.adapter.count - environments.footerViewsCount)
        // The footer row below the environments chooses none: Go does nothing.
        shadowOf(environments).performItemClick(environments.adapter.count - 1)
        activity.click(R.id.goButton)
        assertTrue(activity.shown(R.id.environment_list))
        // With the first environment chosen, Go moves on to the credentials screen.
        shadowOf(environments).performItemClick(0)
        activity.click(R.id.goButton)
        // The login carries a domain part, hence the escaped backslash in the Kotlin string.
        signIn(activity, "CORP\\asmith", "Secret-2")
        // The server gives no default timekeeper, so one is picked here; TK3 is then stored.
        pickTimekeeper(activity, "TK3")
        waitFor("the main screen") { activity.startedMain() }
        assertEquals("TK3", prefs.timekeeperId)
        assertTrue(servers.time.calls().contains("SelectTimekeeper"))
    }

    @Test
    fun a_restart_keeps_the_user_while_the_directory_lists_the_environment_and_signs_out_when_it_does_not() {
        val first = enterEmail("jdoe@example.com")
        signIn(first, "jdoe", "Secret-1")
        waitFor("the main screen") { first.startedMain() }
        // Takes the first run's queued MainActivity intent, so the restart's check does not see
        // the first run's start.
        shadowOf(first).nextStartedActivity
        launch().let { again -> waitFor("the main screen at the restart") { again.startedMain() } }
        assertTrue(prefs.isLoggedIn)
        // The directory now lists the environment at another address.
        servers.close()
        servers = stubs.StubServers.start()
        val activity = launch()
        // On this launch, the changed directory entry brings up a notice, and OK leads to the
        // sign-out.
        waitFor("the notice") { dialogText() != null }
        pressOk()
        val next = startedLogin()
        assertFalse(prefs.isLoggedIn)
        // Signing out clears the registration id and the local narratives.
        assertEquals("", prefs.registrationId)
        assertEquals(listOf<String>(), narratives())
        val login = launch(next)
        waitFor("the sign-in screen") { login.shown(R.id.usernameEditor) }
    }

    @Test
    fun a_server_url_and_alias_typed_in_the_login_settings_are_checked_and_used() {
        val activity = launch()
        waitFor("the e-mail screen") { activity.shown(R.id.emailEditor) }
        activity.click(R.id.settingsButton)
        waitFor("the settings screen") { activity.shown(R.id.server_url_edit_text) }
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        fun check(url: String, status: String) {
            activity.type(R.id.server_url_edit_text, url)
            Thread.sleep(1000) // the screen checks the URL once typing has paused for a second (by the wall clock)
            waitFor("\"$status\"") { activity.shown(R.id.txt_status) && activity.findViewById<TextView>(R.id.txt_status).text.toString() == status }
        }
        activity.findViewById<TextInputLayout>(R.id.server_db_alias_text).editText!!.setText("TIME")
        // At an address where nothing answers, the status reports no connection and Save stays
        // disabled.
        check("https://localhost:1/api/", "Can't connect to the server")
        assertFalse(menu.findItem(R.id.action_save).isEnabled)
        // Against the real time server, the status shows its version and Save becomes enabled.
        check(servers.time.url(), "Server version 8.1.0.123")
        assertTrue(menu.performIdentifierAction(R.id.action_save, 0))
        signIn(activity, "jdoe", "Secret-1")
        waitFor("the main screen") { activity.startedMain() }
        assertEquals(servers.time.url(), prefs.baseUrl)
        assertEquals("TIME", prefs.databaseAlias)
    }

    @Test
    fun reset_password_from_the_credentials_screen_shows_the_server_answer() {
        val activity = enterEmail("jdoe@example.com")
        waitFor("the forgot-password link") { activity.shown(R.id.forgotPassword) }
        activity.type(R.id.usernameEditor, "jdoe")
        activity.click(R.id.forgotPassword)
        waitFor("the question") { dialogText() != null }
        assertEquals("Send password reset instructions?", dialogText())
        // OK sends the reset request; the dialog that follows names the user's e-mail address.
        pressOk()
        waitFor("the answer") { dialogText()?.contains("jdoe@example.com") == true }
        assertTrue(servers.time.calls().contains("ForgotCredentials"))
    }

    /**
     * A link opened on the device (by the browser, or the identity provider's redirect in it): the
     * package manager finds the app's activity by the manifest's filters, and that activity starts.
     */
    private fun openLink(link: String): Activity {
        val app = RuntimeEnvironment.getApplication()
        // setPackage keeps the lookup inside the app, and BROWSABLE matches only filters that a
        // browser is allowed to open.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)
        // Throws if no activity of the app matches the link.
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(target.name) as Class<Activity>
        // Launched with the resolved class set explicitly on the same intent, so the link's data
        // reaches that activity.
        return Robolectric.buildActivity(type, intent.setClassName(target.packageName, target.name)).setup().get()
    }

    /**
     * Builds a set_url link carrying the time server's address and the given alias as query
     * parameters, which the builder encodes.
     */
    private fun setUrlLink(alias: String) = Uri.parse("https://time.telvofen.example/set_url").buildUpon()
        .appendQueryParameter("url", servers.time.url()).appendQueryParameter("dbalias", alias).build().toString()

    @Test
    fun a_deep_link_sets_the_server_when_logged_out_and_asks_to_sign_out_and_change_when_logged_in() {
        // The link's activity forwards to the login screen, whose queued intent starts
        // LoginActivity with the new server already set.
        val activity = launch(shadowOf(openLink(setUrlLink("TIME"))).nextStartedActivity)
        signIn(activity, "jdoe", "Secret-1")
        waitFor("the main screen") { activity.startedMain() }
        assertEquals(servers.time.url(), prefs.baseUrl)
        assertEquals("TIME", prefs.databaseAlias)

        // Once logged in, the same kind of link leads on to the main screen, which asks before
        // changing the server.
        val login = launch(shadowOf(openLink(setUrlLink("TIME2"))).nextStartedActivity)
        waitFor("the main screen") { login.startedMain() }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        fun question() = main.supportFragmentManager.findFragmentByTag(LDialogFragment.TAG.CONFIRM_URL_UPDATE.name) as YesNoDialog?
        waitFor("the question") { question()?.isResumed == true }
        // Yes signs out, keeps the new alias, and starts the login screen with log-out set.
        assertTrue(question()!!.getButton(1).performClick())
        assertTrue(startedLogin().getBooleanExtra("log-out", false))
        assertFalse(prefs.isLoggedIn)
        assertEquals("TIME2", prefs.databaseAlias)
    }

    /** The host's browser: AppAuth opens the sign-in page in one. */
    private fun installBrowser() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Adds a package whose activity handles browsable http and https views, so AppAuth has a
        // browser to open the sign-in page in.
        val component = ComponentName("org.example.browser", "org.example.browser.Browser")
        pm.installPackage(PackageInfo().apply { packageName = component.packageName; signatures = arrayOf(Signature("00")) })
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE); addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataScheme("https")
        })
    }

    /** What the browser does with the sign-in page: the identity provider signs the user in and redirects. */
    private fun redirectOf(url: String): String = (URL(url).openConnection() as HttpURLConnection).run {
        // Redirects are not followed, so the 302's Location header, the provider's redirect back
        // to the app, can be read.
        instanceFollowRedirects = false
        assertEquals(302, responseCode)
        getHeaderField("Location")
    }

    /** The identity provider's sign-in page that the last [signInThroughProvider] opened in the browser. */
    private var signInPage = Uri.EMPTY

    /** Sign-in through the identity provider (IDM or OpenID Connect): the browser's part (the provider's redirect) as the host gives it. */
    private fun signInThroughProvider(email: String = "mlee@idm.example.com"): Activity {
        // This e-mail leads to provider sign-in, which starts AppAuth's
        // AuthorizationManagementActivity. That activity opens the sign-in page in the browser,
        // and its URL is kept in signInPage. The provider's redirect is opened as a link and
        // reaches the app's receiving activity, which forwards to AppAuth's
        // RedirectUriReceiverActivity. That activity hands the response back to the management
        // activity through a new intent. Only on resume does the management activity act on it and
        // start the login screen with the result.
        installBrowser()
        val activity = enterEmail(email)
        var request: Intent? = null
        waitFor("the sign-in request") { shadowOf(activity).nextStartedActivity?.also { request = it } != null }
        val manager = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, request).setup()
        signInPage = shadowOf(manager.get()).nextStartedActivity.data
        val page = signInPage.toString()
        val receiver = openLink(redirectOf(page))
        val appAuth = Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, shadowOf(receiver).nextStartedActivity).setup().get()
        manager.newIntent(shadowOf(appAuth).nextStartedActivity).resume()
        val login = launch(shadowOf(manager.get()).nextStartedActivity)
        waitFor("the main screen") { login.startedMain() }
        return login
    }

    @Test
    fun idm_sign_in_continues_from_the_redirect_to_the_token_exchange_and_registration() {
        signInThroughProvider()
        // The code is bound to a PKCE challenge, and the token exchange sends its verifier.
        assertEquals("S256", signInPage.getQueryParameter("code_challenge_method"))
        assertEquals(LoginType.IDM, prefs.loginType)
        assertEquals("TK4", prefs.timekeeperId)
        // A refresh token is stored, which the expiry test below relies on.
        assertTrue(prefs.refreshToken.isNotEmpty())
        assertTrue(servers.time.calls().contains("Register"))
    }

    @Test
    fun oauth2_sign_in_in_the_web_view_continues_from_its_redirect_and_sign_out_returns_to_its_page() {
        val activity = enterEmail("kchan@sso.example.com")
        waitFor("the sign-in page") { activity.shown(R.id.webView) }
        val webView = activity.findViewById<WebView>(R.id.webView)
        // The web view's client is handed the provider's redirect as a URL to load; true means the
        // app took the redirect itself instead of loading it.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, redirectOf(shadowOf(webView).lastLoadedUrl)))
        waitFor("the main screen") { activity.startedMain() }
        assertEquals(LoginType.OAuth, prefs.loginType)
        assertEquals("TK5", prefs.timekeeperId)
        assertTrue(servers.time.calls().contains("Register"))

        // After signing out, the login screen opens the provider's page again.
        val login = launch(signOut(activity))
        waitFor("the identity provider's sign-in page again") { login.shown(R.id.webView) }
    }

    /** The drawer's sign-out from the main screen that [login] started, confirmed; the login screen it starts. */
    private fun signOut(login: Activity): Intent {
        // Built from the MainActivity intent that the login left queued and that startedMain only
        // peeked at.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        main.onNavigationMenuItemSelected(NavigationMenuItem.LOGOUT)
        fun confirm() = main.supportFragmentManager.findFragmentByTag(LDialogFragment.TAG.CONFIRM_CLEAN_TASK.name) as YesNoDialog?
        waitFor("the question") { confirm() != null }
        // Button 1 confirms the sign-out.
        assertTrue(confirm()!!.getButton(1).performClick())
        val next = startedLogin()
        assertFalse(prefs.isLoggedIn)
        // Signing out also unregisters the device with the server.
        assertTrue(servers.time.calls().contains("Unregister"))
        return next
    }

    @Test
    fun openid_connect_sign_in_continues_from_the_redirect_and_sign_out_goes_through_the_provider_back_to_the_login() {
        val login = signInThroughProvider("rpatel@oidc.example.com")
        assertEquals(LoginType.OAuth, prefs.loginType)
        assertEquals("TK6", prefs.timekeeperId)
        assertTrue(servers.time.calls().contains("Register"))

        // Launches the login screen that the sign-out started; it then opens the provider's logout
        // page as a view intent.
        launch(signOut(login))
        var page: Intent? = null
        // Drains the started activities until an ACTION_VIEW intent appears, which is the logout
        // page opened in the browser.
        waitFor("the provider's sign-out page") {
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }?.also { page = it } != null
        }
        // The page is compared without its query; one of the query's values is checked on the next
        // line.
        assertEquals(servers.idp.url() + "/logout", page!!.data.toString().substringBefore("?"))
        assertEquals("https://time.telvofen.example/log-out", page!!.data!!.getQueryParameter("post_logout_redirect_uri"))
        // Back at the login, which signs the remembered user in through the provider again.
        launch(shadowOf(openLink(redirectOf(page!!.data.toString()))).nextStartedActivity)
        // Signing the user in again starts AppAuth's management activity once more.
        waitFor("the sign-in request again") {
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className == AuthorizationManagementActivity::class.java.name
        }
    }

    /** Tokens now expired: the identity provider's refresh grant, answered with no lifetime left. */
    private fun expiredTokens(): Pair<String, String> {
        // The lifetime is set negative for this one refresh, so the provider issues tokens that
        // expired a minute ago. It is then set back to an hour so the app's own refreshes get live
        // tokens.
        servers.idp.lifetimeSeconds = -60
        val form = "grant_type=refresh_token&client_id=time-android&refresh_token=" + prefs.refreshToken
        val reply = (URL(servers.idp.url() + "/token").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            outputStream.use { it.write(form.toByteArray()) }
            // The token endpoint answers in JSON, which is parsed with Gson.
            com.google.gson.JsonParser.parseReader(inputStream.reader()).asJsonObject
        }
        servers.idp.lifetimeSeconds = 3600
        // Returns the id token, which the test stores as the app's access token, and the new
        // refresh token.
        return reply["id_token"].asString to reply["refresh_token"].asString
    }

    /**
     * Calls accumulate over the test, so comparing this count with an earlier one tells whether a
     * sync ran since then.
     */
    private fun syncs() = servers.time.calls().count { it == "SynchronizeEntries" }

    @Test
    fun an_expired_idm_token_is_refreshed_and_a_refused_refresh_signs_out() {
        signInThroughProvider()
        val app = RuntimeEnvironment.getApplication()
        val (expired, refresh) = expiredTokens()
        prefs.putAccessToken(expired)
        prefs.putRefreshToken(refresh)
        val before = syncs()
        // The periodic sync, as the main screen schedules it; refreshed, the app syncs again at once.
        SyncWorkerScheduler.reschedule(app, prefs)
        // Both conditions are needed: a changed access token shows the refresh, and a higher count
        // shows the sync that followed it.
        waitFor("the refreshed token and the sync again") { prefs.accessToken != expired && syncs() > before }
        assertTrue(prefs.isLoggedIn)
        // Waits for all work under the unique name Sync31 to finish, so the one-time sync
        // scheduled next does not overlap it.
        waitFor("the end of that sync") { WorkManager.getInstance(app).getWorkInfosForUniqueWork("Sync31").get().all { it.state.isFinished } }

        prefs.putAccessToken(expired)
        // The provider refuses this refresh token, so the sync's refresh fails and the app signs
        // out: it starts the login screen with log-out set and clears the registration.
        prefs.putRefreshToken("revoked")
        SyncWorkerScheduler.scheduleOneTimeSync(app, prefs)
        waitFor("the sign-out") { !prefs.isLoggedIn }
        assertTrue(startedLogin().getBooleanExtra("log-out", false))
        assertEquals("", prefs.registrationId)
    }
}
