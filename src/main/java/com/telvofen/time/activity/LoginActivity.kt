/*
 * Runs the login screen and decides where an app launch goes. If the user is already logged in, it
 * checks whether the stored environment is still listed remotely. If it is, the user goes on to
 * MainActivity (or PassCodeActivity first); if not, a dialog cleans the data and restarts this
 * activity in log-out mode. Otherwise it builds a LoginWorkflowBuilder workflow in the
 * navigation_sheet container, and onLoginFinished writes the result to PreferencesManager before
 * continueInitialization swaps in a fragment. prepareInit must run before initialize, because
 * preferencesManager is lateinit; running and initializeOnStart put off initialization until
 * onStart when authorization arrives while the activity is stopped.
 */
package com.telvofen.time.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.telvofen.common.login.Common.IddLog
import com.telvofen.common.login.Entities.AuthenticationType
import com.telvofen.common.login.Entities.Environment
import com.telvofen.common.login.Entities.TelvofenDomain
import com.telvofen.common.login.OAuthOpenIdAuthentication.OpenIdResponseHandler
import com.telvofen.common.login.OAuthOpenIdAuthentication.Token
import com.telvofen.common.login.Products.ProductType
import com.telvofen.common.login.ResultBundle.BundleBuilder
import com.telvofen.common.login.ResultBundle.IBundleBuilder
import com.telvofen.common.login.ResultBundle.IResultBundle
import com.telvofen.common.login.ResultBundle.ResultBundle
import com.telvofen.common.login.Steps.AsyncWorkflowStep
import com.telvofen.common.login.Steps.EnvironmentsCountStep
import com.telvofen.common.login.Steps.TelvofenDomainDirectoryRequest
import com.telvofen.common.login.Steps.ParseEnvironmentsStep
import com.telvofen.common.login.Steps.VerifySchemaStep
import com.telvofen.common.login.Workflow.LoginWorkflowBuilder
import com.telvofen.time.R
import com.telvofen.time.analytics.pendo.PendoAnalyticsFactory
import com.telvofen.time.async.CleanDataTask
import com.telvofen.time.config.BuildConfigWrapper
import com.telvofen.time.core.entity.LoginType
import com.telvofen.time.core.entity.ServerData
import com.telvofen.time.core.gd.GDStateAdapter
import com.telvofen.time.core.gd.GoodDynamics
import com.telvofen.time.core.model.AuthResponse
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider
import com.telvofen.time.core.provider.ServerCapabilitiesProvider
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.utils.DeepLinkHandler
import com.telvofen.time.core.utils.DeviceUtils
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.core.utils.TextUtils
import com.telvofen.time.loader.LoaderIDs
import com.telvofen.time.login.AnalyticsReinitializationStep
import com.telvofen.time.login.IddLoginLog
import com.telvofen.time.login.RegistrationStep
import com.telvofen.time.login.ServerValidationStep
import com.telvofen.time.login.SimpleNetworkService
import com.telvofen.time.login.SimpleStringProvider
import com.telvofen.time.login.TimeEnvironmentsPreparationStep
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.ui.dialog.lsupport.InfoDialog
import com.telvofen.time.ui.fragment.login.InitializationFragment
import com.telvofen.time.ui.fragment.login.LoginSelectTimekeeperFragment
import com.telvofen.time.ui.utils.ThemeColorsManager
import com.telvofen.time.web.HttpTransport
import org.apache.log4j.Logger

/**
 * Lifecycle order matters here: initialization can start from onCreate, from the GoodDynamics
 * authorization callback, or from onStart, and each path goes through prepareInit and then
 * initialize.
 */
class LoginActivity : FragmentActivity() {
    /**
     * Null until startLoginFlow runs, and replaced on every call; onBackPressed uses a safe call
     * on it, so before the workflow exists that branch does nothing.
     */
    private var fragmentContainer: ActivityFragmentContainer? = null

    /**
     * Created only by prepareInit; every method that reads it depends on prepareInit having run,
     * which is why onResume checks authorization before touching it.
     */
    private lateinit var preferencesManager: PreferencesManager
    private lateinit var serverCapabilitiesProvider: ServerCapabilitiesProvider
    internal val deepLinkHandler: DeepLinkHandler = DeepLinkHandler()
    private val deviceInfo: DeviceUtils = DeviceUtils.getInstance()

    /**
     * Supplies cloudServerURL for the Rekoop fallback environment that initialize builds when none
     * is stored.
     */
    internal val buildConfig = BuildConfigWrapper()

    /**
     * True from the end of onStart until onStop; it decides whether an authorization callback
     * initializes at once and whether a finished workflow result is handled at all.
     */
    private var running: Boolean = false
    /**
     * Nullable but set to false in onCreate before anything reads it, which is what the
     * force-unwrap in onStart relies on; it becomes true only when authorization arrives while the
     * activity is not started.
     */
    private var initializeOnStart: Boolean? = null

    // Called when the activity is first created.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When screen sharing is off in settings, FLAG_SECURE stops the window content from
        // appearing in screenshots and on non-secure displays.
        if (!SettingsService.isScreenShareEnabled()) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        ThemeColorsManager.init(theme)
        // requestWindowFeature has to come before setContentView; Android throws if a window
        // feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.login_base_fragment)
        // Reset here so that onStart only runs the deferred initialization when the callback below
        // asked for it.
        initializeOnStart = false
        if (GoodDynamics.isEnabled()) {
            if (GoodDynamics.authorized()) {
                prepareInit()
                initialize(intent)
            } else {
                // When GoodDynamics is enabled but not yet authorized, initialization waits for
                // this callback, which may arrive before or after onStart.
                GoodDynamics.activityInit(this, object : GDStateAdapter() {
                    override fun onAuthorized() {
                        prepareInit()
                        // If the activity is started, initialize now; otherwise leave a flag so
                        // that onStart does it once the activity becomes visible.
                        if (running) {
                            initialize(intent)
                        } else {
                            initializeOnStart = true
                        }
                    }

                    override fun onLocked() {
                        // Marking the session unauthorized makes onResume skip deep-link
                        // processing until authorization returns.
                        GoodDynamics.setAuthorized(false)
                    }
                })
            }
        } else {
            prepareInit()
            initialize(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        // The flag is cleared before initializing, so a later onStart does not run initialization
        // a second time; prepareInit is harmless to repeat because it checks isInitialized.
        if (initializeOnStart!!) {
            initializeOnStart = false
            prepareInit()
            initialize(intent)
        }
        // Set only after any deferred initialization, so the callback above only sees running as
        // true once onStart has finished.
        running = true
    }

    override fun onResume() {
        super.onResume()

        // Closes the keyboard
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // A flags value of 0 hides the keyboard without conditions; the window token comes from
        // the root decor view, so it works whichever view had focus.
        inputManager.hideSoftInputFromWindow(
            window.decorView.rootView.windowToken,
            0
        )


        // preferencesManager is only guaranteed to exist when GoodDynamics is off or already
        // authorized, so that case is checked first; the intent is then checked for deep links on
        // every resume of a logged-in user.
        if (!GoodDynamics.isEnabled() || GoodDynamics.authorized()) {
            if (preferencesManager.isLoggedIn) deepLinkHandler.processIntent(
                preferencesManager,
                intent
            )
        }
    }

    override fun onStop() {
        // Cleared before super.onStop so that a workflow finishing during the stop is already
        // treated as stopped.
        running = false
        super.onStop()
    }

    private fun prepareInit() {
        // Both fields are created together, so checking preferencesManager also tells whether
        // serverCapabilitiesProvider exists; later calls only log.
        if (!::preferencesManager.isInitialized) {
            preferencesManager = PreferencesManager(this)
            serverCapabilitiesProvider = ServerCapabilitiesDataProvider(preferencesManager)
        } else {
            LOG.debug("already initialized")
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun initialize(intent: Intent) {
        // Runs first so that deepLinkHandler.serverData, read further down in both branches,
        // reflects this intent.
        deepLinkHandler.processIntent(preferencesManager, intent)
        val status = intent.getStringExtra("status")

        // Logged-in branch: the stored environment is checked against the remote directory before
        // the app moves on.
        if (preferencesManager!!.isLoggedIn) {
            // Gson returns null for a null JSON string, so a user with no stored environment gets
            // a null environment here.
            val environment = Gson().fromJson(
                preferencesManager!!.loginEnvironment, Environment::class.java
            )
            // The callback runs once the async workflow steps report back, not during initialize
            // itself.
            checkUpdatedEnvironmentAsync(environment) { isUpdated ->
                if (isUpdated) {
                    // Stored environment no longer listed: the user must confirm before local data
                    // is cleaned.
                    val builder = AlertDialog.Builder(this@LoginActivity)
                    builder.setMessage(getString(R.string.environment_updated_message))
                    builder.setPositiveButton(
                        "OK"
                    ) { _: DialogInterface?, _: Int ->
                        CleanDataTask(this@LoginActivity,
                            supportFragmentManager, preferencesManager, serverCapabilitiesProvider,
                            object : CleanDataTask.CleanDataTaskCallback {
                                override fun onDataCleaned() {
                                    // Starts a fresh LoginActivity with LOG_OUT set, which
                                    // initialize and startLoginFlow read, and finishes this one.
                                    startActivity(
                                        Intent(
                                            this@LoginActivity,
                                            LoginActivity::class.java
                                        ).putExtra(
                                            LOG_OUT, true
                                        )
                                    )
                                    finish()
                                }
                            }).execute()
                    }
                    val alertDialog = builder.create()
                    // The dialog is not shown once the activity is finishing, because the async
                    // callback can arrive after the activity has started to close.
                    if (!isFinishing) {
                        alertDialog.show()
                    }
                } else {
                    var environmentToUse = environment
                    // A Rekoop user with no stored environment gets a basic-auth environment built
                    // from the cloud server URL and the Rekoop database alias. It is saved as JSON
                    // so the next launch parses it instead of building it again.
                    if (preferencesManager!!.isUsingRekoop && environmentToUse == null) {
                        preferencesManager!!.putBaseUrl(buildConfig.cloudServerURL())
                        preferencesManager!!.putDatabaseAlias(
                            preferencesManager!!.databaseAliasRekoop
                        )
                        environmentToUse = Environment().apply {
                            server_url = buildConfig.cloudServerURL()
                            name = ""
                            auth_type = AuthenticationType.basicauth
                            email_login = false
                            db_alias = preferencesManager!!.databaseAliasRekoop
                        }
                        preferencesManager!!.putLoginEnvironment(Gson().toJson(environmentToUse))
                    }

                    // The deep-link server is forwarded, and goToMainActivity passes it on only if
                    // it is valid.
                    val serverData = deepLinkHandler.serverData
                    goToMainActivity(serverData)
                }
            }
        } else {
            // Not logged in: a device id is generated before any login request.
            deviceInfo.generateDeviceId()
            // Portrait is locked only on devices that are not dual panel.
            if (!deviceInfo.isDualPanel) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            val serverData: ServerData = deepLinkHandler.serverData
            // A deep link with a server URL clears the Rekoop flag and the stored environment, so
            // an earlier environment is not reused for this login.
            if (!TextUtils.isEmpty(serverData.url)) {
                preferencesManager!!.putUsingRekoop(false)
                preferencesManager!!.putLoginEnvironment(null)
            }
            // The status dialog appears only when the intent has both a status text and the
            // LOG_OUT flag; a status without LOG_OUT is ignored, and the flow falls through to the
            // registration check.
            if (status != null && intent.getBooleanExtra(LOG_OUT, false)) {
                val infoDialog = InfoDialog()
                infoDialog.isCancelable = false
                infoDialog.disableCancelOnTouchOutside()
                infoDialog.message = status
                infoDialog.showAllowingStateLoss(supportFragmentManager, "AUTH_STATUS")
                // Removes the status extra (STATUS is the same "status" key read above), so
                // running initialize again with this intent does not show the dialog again.
                intent.putExtra(STATUS, null as String?)
                infoDialog.setPositiveListener { dialog, _ ->
                    dialog.dismiss()
                    // The login flow starts only after the dialog is dismissed; a non-empty base
                    // URL counts as previously logged in.
                    startLoginFlow(
                        !TextUtils.isEmpty(
                            preferencesManager!!.baseUrl
                        ), intent
                    )
                }
            } else {
                // A stored registration id means login already finished, so the workflow is
                // skipped and continueInitialization picks the next fragment.
                if (!regIdExist()) {
                    startLoginFlow(!TextUtils.isEmpty(preferencesManager!!.baseUrl), intent)
                } else {
                    continueInitialization()
                }
            }
        }
    }

    /**
     * Reports through callback whether the stored environment has gone from the remote list. It
     * chains three steps through result callbacks: domain directory request, then environment
     * parsing, then preparation. Any step that does not answer "next" ends the chain with false.
     */
    private fun checkUpdatedEnvironmentAsync(
        environment: Environment?, callback: (Boolean) -> Unit
    ) {
        val email = preferencesManager.email
        // With no stored email there is nothing to look up, so the environment counts as unchanged
        // and no request is sent.
        if (email == null) {
            callback(false)
            return
        }

        val networkService = SimpleNetworkService(HttpTransport.getInstance())
        val bundleBuilder: IBundleBuilder = BundleBuilder()
        val domainDirectoryRequest = TelvofenDomainDirectoryRequest(networkService, bundleBuilder)
        val asyncWorkflowStep = AsyncWorkflowStep(domainDirectoryRequest)
        val parseEnvironmentsStep = ParseEnvironmentsStep(BundleBuilder(), IddLog())
        val preparationStep = TimeEnvironmentsPreparationStep(BundleBuilder())

        // A "next" result moves on to parsing; a "finish" result is ignored; any other action
        // reports false.
        asyncWorkflowStep.addResultCallback { result ->
            if ("next" == result.getString("action")) {
                parseEnvironmentsStep.execute(result)
            } else if ("finish" != result.getString("action")) {
                // The request reports "finish" before its outcome, so that bundle ends nothing.
                callback(false)
            }
        }

        parseEnvironmentsStep.addResultCallback { result ->
            if ("next" == result.getString("action")) {
                preparationStep.execute(result)
            } else {
                callback(false)
            }
        }

        preparationStep.addResultCallback { result ->
            if ("next" == result.getString("action")) {
                // The environment is reported as updated when it cannot be found among the first
                // application's environments. For example, stored environment X and remote list
                // [A, B] give null, so true and the dialog shows; a list that contains X gives
                // false.
                val domain = result.get("domain") as? TelvofenDomain
                val remoteEnvironments = domain?.applications?.first()?.environments
                val remoteEnvironment = remoteEnvironments?.find { it == environment }
                callback(remoteEnvironment == null)
            } else {
                callback(false)
            }
        }

        // All callbacks are registered before execute, so a result delivered during execute still
        // reaches them; the email goes in under the "value" key.
        val requestBundle = ResultBundle()
        requestBundle.putString("value", email)
        asyncWorkflowStep.execute(requestBundle)
    }

    /**
     * Shows navigation_sheet and hides the fragment view (the reverse of continueInitialization),
     * then builds and starts the login workflow. The loggedIn flag and the intent extras choose
     * the entry point.
     */
    private fun startLoginFlow(loggedIn: Boolean, intent: Intent?) {
        findViewById<View>(R.id.navigation_sheet).visibility = View.VISIBLE
        findViewById<View>(R.id.fragment).visibility = View.GONE
        val fragmentManager = supportFragmentManager
        fragmentContainer = ActivityFragmentContainer(fragmentManager,
            R.id.navigation_sheet,
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager,
            this)
        // Animations are off while the first workflow screen is placed and are turned back on at
        // the end of this method, so that screen appears without a transition.
        fragmentContainer?.disableAnimation()
        val builder = LoginWorkflowBuilder()
        builder.inside(fragmentContainer)
        builder.redirectToActivity(LoginActivity::class.java)
        builder.forThe(ProductType.Time)
        builder.logs(IddLoginLog())
        builder.appVersion(preferencesManager!!.getAppVersion(this))
        val httpTransport = HttpTransport.getInstance()
        val networkService = SimpleNetworkService(httpTransport)
        builder.over(networkService)
        // This preparation step writes the user's email to preferences before delegating, so later
        // steps and checkUpdatedEnvironmentAsync can read it.
        builder.withEnvironmentsPreparationStep(CustomEnvironmentPreparationStep(preferencesManager!!,
            BundleBuilder()))
        builder.withCountEnvironmentsStep(EnvironmentsCountStep())
        builder.withVerifySchemaStep(VerifySchemaStep())
        builder.withEnvironmentApplymentStep(AnalyticsReinitializationStep())
        val serverValidationStep =
            AsyncWorkflowStep(ServerValidationStep(HttpTransport.getInstance(),
                preferencesManager!!, BundleBuilder(), SimpleStringProvider(this)))
        builder.withServerValidationStep(serverValidationStep)
        builder.withEventLogsStep(EventLogsStep(this))
        val step =
            AsyncWorkflowStep(RegistrationStep(preferencesManager!!,
                serverCapabilitiesProvider,
                BundleBuilder()))
        builder.withRegistrationStep(step)
        val step1 = AsyncWorkflowStep(ResetPasswordStep(BundleBuilder()))
        builder.withResetPasswordStep(step1)
        // A result that arrives while the activity is stopped is logged and dropped, not applied,
        // because onLoginFinished changes fragments.
        builder.doOnFinish { bundle ->
            if (running) {
                onLoginFinished(bundle)
            } else {
                LOG.error("Something went wrong: by the time login workflow is finished activity was stopped")
            }
        }
        val workflow = builder.attach()
        var continueOpenIdFlow = false
        var logOut = false
        // A null intent (as passed from onBackPressed) leaves both flags false.
        if (intent != null) {
            continueOpenIdFlow =
                intent.getBooleanExtra("continue-openid-flow", false)
            logOut = intent.getBooleanExtra(LOG_OUT, false)
        }
        // OpenID sign-out runs only for a LOG_OUT restart when the last login used OpenID Connect,
        // which onLoginFinished records through putLoginAsOAuth2.
        if (logOut && preferencesManager!!.isLoginAsOAuth2) {
            val gson = Gson()
            val environment =
                gson.fromJson(preferencesManager!!.loginEnvironment, Environment::class.java)
            val bundleBuilder: IBundleBuilder = BundleBuilder()
            val bundle = bundleBuilder.withAction("log-out-open-id").withValue(environment)
                .build()
            workflow.logOutFromOpenId(bundle)
        } else if (!loggedIn || TextUtils.isEmpty(preferencesManager!!.baseUrl) || continueOpenIdFlow) {
            if (continueOpenIdFlow) {
                val bundle = BundleBuilder().withAction("finish")
                    .with("user-email", preferencesManager!!.email)
                    .with("back-from-sso-screen", true)
                    .basedOn(OpenIdResponseHandler.getOpenIdExtra(intent!!))
                workflow.startLoginFlowFromCredentials(bundle.build())
            } else {
                workflow.startLoginFlowFromEmail()
            }
        } else {
            // Known server: the stored environment is used, or, when none is stored, a basic-auth
            // one is built from the stored base URL and database alias; the flow then starts at
            // credentials with a "next" bundle.
            var environment =
                Gson().fromJson(preferencesManager!!.loginEnvironment, Environment::class.java)
            if (environment == null) {
                environment = Environment()
                environment.name = ""
                environment.auth_type = AuthenticationType.basicauth
                environment.email_login = false
                environment.server_url = preferencesManager!!.baseUrl
                environment.db_alias = preferencesManager!!.databaseAlias
            }

            val nextBundleBuilder: IBundleBuilder = BundleBuilder()
            val bundle =
                nextBundleBuilder.withAction("next").withValue(environment).with("user-email",
                        preferencesManager!!.email).build()
            workflow.startLoginFlowFromCredentials(bundle)
        }

        fragmentContainer?.enableAnimation()
    }

    /**
     * Back is ignored while the registration loader is running. On the timekeeper screen with no
     * timekeeper chosen, it clears analytics user info, preferences, capabilities and the loader,
     * pops the screen, and restarts the login workflow; in all other cases the workflow container
     * handles it.
     */
    override fun onBackPressed() {
        val loader = supportLoaderManager.getLoader<Any>(LoaderIDs.REGISTRATION_LOADER.ordinal)
        if (loader != null && loader.isStarted) {
            // Ignore back press if Registration callback pending
        } else {
            val currentFragment = supportFragmentManager.findFragmentByTag(
                LoginSelectTimekeeperFragment.TAG
            )
            if (currentFragment != null && TextUtils.isEmpty(preferencesManager!!.timekeeperId)) {
                PendoAnalyticsFactory.getPendoAnalytics()?.clearUserInfo()
                preferencesManager?.clear()
                serverCapabilitiesProvider?.clearMutableCapabilities()
                supportLoaderManager.destroyLoader(LoaderIDs.REGISTRATION_LOADER.ordinal)
                super@LoginActivity.onBackPressed()
                startLoginFlow(true, null)
            } else {
                fragmentContainer?.triggerBackButton()
            }
        }
    }

    /**
     * True when a registration id is stored, which onLoginFinished writes from the auth response.
     */
    private fun regIdExist(): Boolean {
        return !TextUtils.isEmpty(preferencesManager!!.registrationId)
    }

    /**
     * Preparation step that stores the bundle's "user-email" (possibly null) in preferences before
     * the inherited preparation runs.
     */
    class CustomEnvironmentPreparationStep(
        private val preferencesManager: PreferencesManager, bundleBuilder: IBundleBuilder
    ) : TimeEnvironmentsPreparationStep(bundleBuilder) {
        override fun execute(bundle: IResultBundle?) {
            val userEmail = bundle?.getString("user-email")
            preferencesManager.putEmail(userEmail)
            super.execute(bundle)
        }
    }

    /**
     * If a password is required and no passcode is stored, PassCodeActivity opens instead.
     * Otherwise temporary clients and matters are cleared and MainActivity starts with the
     * logged-in flag, plus the deep-link server and FLAG_ACTIVITY_CLEAR_TASK when that server is
     * valid; this activity finishes in both cases.
     */
    internal fun goToMainActivity(server: ServerData?) {
        if (SettingsService.isPasswordRequired() && TextUtils.isEmpty(preferencesManager.passCode)) {
            val intent = Intent(this, PassCodeActivity::class.java)
            intent.putExtra("fragment", 1)
            startActivity(intent)
            finish()
            return
        }
        clearTempValidations()
        val intent = Intent(this@LoginActivity, MainActivity::class.java)
        intent.putExtra(ARG_LOGGED_IN, true)
        if (server != null && server.isValid) {
            intent.putExtra("server_address", server)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    private fun clearTempValidations() {
        // A failure while deleting temporary data is logged and not passed on, so navigation still
        // goes ahead.
        try {
            ServiceManager.getClientService().deleteTempClients()
            ServiceManager.getMatterService().deleteTempMatters()
        } catch (e: Exception) {
            LOG.error(e.message, e)
        }
    }

    @SuppressWarnings("deprecation")
    private fun onLoginFinished(result: IResultBundle) {
        val action = result.get("action")
        if ("next" != action) return
        val environment = result.get("environment") as Environment
        val response = result.get("value") as AuthResponse
        preferencesManager.putBaseUrl(environment.server_url)
        preferencesManager.putDatabaseAlias(response.database)
        preferencesManager.putLoginType(LoginType.Basic)
        preferencesManager.putAccessToken(response.accessToken)
        // The application name "time-cloud-mobile", matched without regard to case, marks a Rekoop
        // login, whose operator id is the timekeeper; any other login uses "user-login" for both
        // the operator id and the username.
        if (TextUtils.isEqualCaseInsensitive(
                environment.applicationName, "time-cloud-mobile"
            )
        ) {
            preferencesManager.putUsingRekoop(true)
            preferencesManager.putOperatorId(response.timekeeper)
        } else {
            preferencesManager.putUsingRekoop(false)
            preferencesManager.putOperatorId(result.getString("user-login"))
            preferencesManager.putUsername(result.getString("user-login"))
        }
        if (environment.oauth_config != null) {
            preferencesManager.putOAuth2LogOutUrl(environment.oauth_config.logout_url)
            preferencesManager.putLoginType(LoginType.OAuth)
        }
        // Only an OpenID Connect login signs out of its provider (LogOutOpenIdStep).
        preferencesManager.putLoginAsOAuth2(environment.openidconnect_config != null)
        if (environment.openidconnect_config != null) {
            preferencesManager.putOAuth2LogOutUrl(environment.openidconnect_config.logout_url)
            preferencesManager.putLoginType(LoginType.OAuth)
        }
        if (environment.idm_config != null) {
            preferencesManager.putOAuth2LogOutUrl(environment.idm_config.logout_url)
            preferencesManager.putLoginType(LoginType.IDM)
            preferencesManager.putOperatorId(response.operator)
            val idToken = result.get("id-token") as Token?
            preferencesManager.putAccessToken(idToken!!.IdToken)
            preferencesManager.putRefreshToken(idToken.RefreshToken)
        }
        // The registration id is written last, just before continueInitialization, which reads it
        // to choose the next screen.
        preferencesManager.putLoginEnvironment(Gson().toJson(environment))
        preferencesManager.putTimekeeperId(response.timekeeper)
        preferencesManager.putRegistrationId(response.registrationId)
        continueInitialization()
    }

    /**
     * Hides the keyboard, shows the fragment view instead of navigation_sheet, and places one
     * fragment. LoginSelectTimekeeperFragment appears when registered without a timekeeper;
     * InitializationFragment appears in all other cases. Fragment.instantiate treats the tag as a
     * class name, so each TAG must be the fragment's fully qualified class name.
     */
    private fun continueInitialization() {
        deviceInfo.hideKeyboard(this, findViewById<View>(R.id.navigation_sheet).windowToken)
        findViewById<View>(R.id.navigation_sheet).visibility = View.GONE
        findViewById<View>(R.id.fragment).visibility = View.VISIBLE
        if (regIdExist()) {
            if (TextUtils.isEmpty(preferencesManager.timekeeperId)) {
                val tag = LoginSelectTimekeeperFragment.TAG
                var fragment = supportFragmentManager.findFragmentByTag(tag)
                if (fragment == null) {
                    fragment = Fragment.instantiate(this, tag)
                    val ft = supportFragmentManager.beginTransaction()
                    ft.replace(R.id.fragment, fragment, tag)
                    ft.addToBackStack(tag)
                    ft.commit()
                } else {
                    val ft = supportFragmentManager.beginTransaction()
                    ft.replace(R.id.fragment, fragment, tag)
                    ft.commit()
                }
            } else {
                val tag = InitializationFragment.TAG
                var fragment = supportFragmentManager.findFragmentByTag(tag)
                if (fragment == null) {
                    fragment = Fragment.instantiate(this, tag)
                }
                val ft = supportFragmentManager.beginTransaction()
                ft.replace(R.id.fragment, fragment, tag)
                ft.addToBackStack(tag)
                ft.commit()
            }
        } else {
            val tag = InitializationFragment.TAG
            var fragment = supportFragmentManager.findFragmentByTag(tag)
            if (fragment == null) {
                fragment = Fragment.instantiate(this, tag)
            }
            val ft = supportFragmentManager.beginTransaction()
            ft.replace(R.id.fragment, fragment, tag)
            ft.addToBackStack(tag)
            ft.commit()
        }
    }

    companion object {
        private val LOG = Logger.getLogger(
            LoginActivity::class.java.simpleName, TelvoFenLoggerFactory.getInstance()
        )
        /**
         * Intent extra keys shared with the activities this one starts and with the LOG_OUT
         * restart above.
         */
        const val STATUS = "status"

        const val ARG_LOGGED_IN: String = "logged_in"
        const val LOG_OUT: String = "log-out"
    }
}
