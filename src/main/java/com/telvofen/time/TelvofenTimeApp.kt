/*
 * Sets up the application at startup and reacts to the process moving between foreground and
 * background. Setup runs in onAfterCreate through createCallback. It builds preferences, HTTP
 * transport, analytics and device info, creates the DI component, and then registers providers and
 * handlers. Process lifecycle events reschedule sync, and WorkManager gets its workers from
 * SyncWorkerFactory using the analytics instance. Several lateinit fields are set only in
 * initPreferencesAndDependent, so code that reads them needs that call to have run first.
 */
package com.telvofen.time

import android.content.Intent

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration

import com.github.johnkil.print.PrintConfig
import com.telvofen.time.activity.LoginActivity
import com.telvofen.time.analytics.pendo.PendoAnalytics
import com.telvofen.time.analytics.pendo.PendoAnalyticsFactory
import com.telvofen.time.app.AppListenerFactory
import com.telvofen.time.app.TimeApplication
import com.telvofen.time.base.AppStateListener
import com.telvofen.time.base.IMainActivityClassSetter
import com.telvofen.time.callbacks.TimeActivityLifeCycleCallbacks
import com.telvofen.time.config.BuildConfigWrapper
import com.telvofen.time.config.HostnameVerificationConfig
import com.telvofen.time.core.TelvofenTimeCoreApp
import com.telvofen.time.core.gd.GoodDynamics
import com.telvofen.time.core.utils.AppUI
import com.telvofen.time.core.utils.ApplicationInfo
import com.telvofen.time.core.utils.DateUtils
import com.telvofen.time.core.utils.DeviceUtils
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.core.utils.LoggerProxy
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.db.SqlDbTool
import com.telvofen.time.di.HasComponent
import com.telvofen.time.di.components.DaggerTimeAppComponent
import com.telvofen.time.di.components.TimeAppComponent
import com.telvofen.time.di.modules.TimeAppModule
import com.telvofen.time.fingerprint.FingerprintStatusProvider
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.service.provider.DatabaseCustomColorProvider
import com.telvofen.time.service.provider.DatabaseSettingsProvider
import com.telvofen.time.service.provider.EventLogProviderImpl
import com.telvofen.time.service.provider.TelvofenTranslationsProvider
import com.telvofen.time.service.provider.ServiceProviderImpl
import com.telvofen.time.synchronization.SyncWorkerFactory
import com.telvofen.time.synchronization.SyncWorkerScheduler
import com.telvofen.time.ui.utils.CustomColorService
import com.telvofen.time.utils.DatabaseHelperProxy
import com.telvofen.time.utils.PassCodeManager
import com.telvofen.time.web.HttpTransport

import java.util.concurrent.atomic.AtomicBoolean

import org.apache.log4j.Logger

class TelvofenTimeApp : TimeApplication(), HasComponent<TimeAppComponent?>, LifecycleObserver,
    Configuration.Provider {

    /**
     * Assigned only in initPreferencesAndDependent; getWorkManagerConfiguration throws if it runs
     * before then.
     */
    private lateinit var pendoAnalytics: PendoAnalytics

    lateinit var preferencesManager: PreferencesManager

    private lateinit var timeAppComponent: TimeAppComponent
    private val isForeground = AtomicBoolean(false)

    init {
        // Observing the process lifecycle ties ON_START and ON_STOP of the whole app, not of
        // single activities, to the two handlers below.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // Startup work is deferred to onAfterCreate, which runs when the base class invokes
        // createCallback.
        createCallback = ICallback { onAfterCreate() }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        isForeground.set(true)
        LOG.info("App brought to foreground")
        // Both handlers read preferencesManager, which is lateinit, so they rely on
        // initPreferencesAndDependent having run.
        if (GoodDynamics.isSafeForGoodDynamics()) {
            SyncWorkerScheduler.reschedule(this, preferencesManager)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        isForeground.set(false)
        LOG.info("App sent to background")
        if (GoodDynamics.isSafeForGoodDynamics()) {
            // The foreground uses the scheduler's default interval, while the background passes an
            // explicit interval derived from BACKGROUND_SYNC_INTERVAL.
            SyncWorkerScheduler.reschedule(
                this,
                preferencesManager,
                timerInterval = SyncWorkerScheduler.BACKGROUND_SYNC_INTERVAL * 1000
            )
        }
    }

    private fun onAfterCreate() {
        if (this is IMainActivityClassSetter) {
            (this as IMainActivityClassSetter).setMainActivityClass(LoginActivity::class.java)
        }
        // Runs before the component is built; GoodDynamicsStateListener.onAuthorized calls it
        // again, which replaces preferencesManager, pendoAnalytics and the HttpTransport setup.
        initPreferencesAndDependent()
        // Injection runs here, so getComponent throws until this line has run.
        timeAppComponent = createComponent().also { it.inject(this) }
        registerActivityLifecycleCallbacks(TimeActivityLifeCycleCallbacks())
        val listener: AppStateListener? = AppListenerFactory.getAppListener(this)
        if (listener != null) {
            listener.onInit()
        }
        LoggerProxy.startCrashManager(this)
        PrintConfig.initDefault(assets, "fonts/ss_standard.otf")
        ApplicationInfo.getInstance().init(applicationContext)
        SqlDbTool.encrypt(applicationContext)
        DatabaseHelperProxy.initHelper(applicationContext)
        ServiceManager.registerServiceProvider(ServiceProviderImpl())
        // A service exception sends the user to LoginActivity with a log-out flag and a status
        // message.
        ServiceManager.registerExceptionHandler { e, context ->
            val intent = Intent(context, LoginActivity::class.java)
            intent.putExtra("log-out", true)
            intent.putExtra(
                "status",
                "Your device was unregistered on server. Please contact system administrator"
            )
            // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK drops the
            // existing back stack so login is the only screen left.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
        AppUI.init(applicationContext)
        AppUI.instance().setEventLogProvider(EventLogProviderImpl())
        AppUI.instance().setTranslationsProvider(TelvofenTranslationsProvider(applicationContext))
        TelvofenTimeCoreApp.instance().setSettingsProvider(DatabaseSettingsProvider())
        TelvofenTimeCoreApp.instance().setApplicationContext(applicationContext)
        CustomColorService.init(applicationContext)
            .setCustomColorProvider(DatabaseCustomColorProvider())
        // The current handler is captured before replacement so the new handler can pass each
        // crash on to it.
        val systemUncaughtExceptionHandler =
            Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            // logging must never prevent the crash from reaching the previous handler
            try {
                LOG.error(e.message, e)
            } catch (ignoredException: Throwable) {
            }
            // hand the crash over to the previous default handler
            systemUncaughtExceptionHandler.uncaughtException(thread, e)
        }
        DateUtils.LocalPattern.getInstance().init(applicationContext)
        // PassCodeManager receives the application's configuration and memory callbacks from this
        // point on.
        registerComponentCallbacks(PassCodeManager.getInstance())
        LOG.info("Application started")
    }

    override fun onTerminate() {
        DatabaseHelperProxy.releaseHelper()
        super.onTerminate()
    }

    /**
     * WorkManager asks for this configuration on demand; it reads pendoAnalytics, so it needs
     * initPreferencesAndDependent to have run.
     */
    override fun getWorkManagerConfiguration() =
        Configuration.Builder()
            .setWorkerFactory(SyncWorkerFactory(pendoAnalytics))
            .build()

    override fun getComponent(): TimeAppComponent = timeAppComponent

    private fun createComponent() = DaggerTimeAppComponent.builder()
        .timeAppModule(TimeAppModule(this))
        .build()

    /**
     * Builds the preferences manager first because HttpTransport, the analytics factory and
     * DeviceUtils all receive it.
     */
    internal fun initPreferencesAndDependent() {
        preferencesManager = PreferencesManager(this)

        HttpTransport.getInstance().init(
            this,
            preferencesManager,
            HostnameVerificationConfig(BuildConfigWrapper())
        )

        pendoAnalytics = PendoAnalyticsFactory.getPendoAnalytics(this, preferencesManager)

        // Read as a dimension resource, so its float value can differ by device configuration
        // qualifiers.
        val isTablet = resources.getDimension(R.dimen.is_tablet)
        val fpMgr = FingerprintStatusProvider(this)

        DeviceUtils.getInstance().init(this, isTablet, fpMgr, preferencesManager)
    }

    companion object {
        val LOG: Logger =
            Logger.getLogger(TelvofenTimeApp::class.java.simpleName, TelvoFenLoggerFactory.getInstance())
    }
}
