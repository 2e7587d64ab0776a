package com.telvofen.time

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import com.telvofen.time.core.TelvofenTimeCoreApp
import com.telvofen.time.core.model.entity.Operator
import com.telvofen.time.core.model.entity.Setting
import com.telvofen.time.core.model.entity.Timekeeper
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.utils.AppUI
import com.telvofen.time.core.utils.DateUtils
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.dao.DatabaseHelper
import com.telvofen.time.db.SqlDbTool
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.service.ServiceProvider
import com.telvofen.time.service.provider.DatabaseSettingsProvider
import com.telvofen.time.utils.DatabaseHelperProxy
import java.lang.reflect.Proxy
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * The app's start as far as the data layer, the services, the translations and the signed-in
 * timekeeper TK1 and operator OP1 go, for the tests of the timers, duplication, transfer and
 * data package jobs. Each service is its Impl class made by its zero-argument constructor, as
 * ServiceProviderImpl makes them.
 */
object ToolsTestSetup {
    val db: DatabaseHelper get() = DatabaseHelper.getHelper()

    fun start(context: Context) {
        SqlDbTool.encrypt(context)
        DatabaseHelperProxy.initHelper(context)
        val services = HashMap<Class<*>, Any>()
        ServiceManager.registerServiceProvider(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ServiceProvider::class.java)) { _, m, _ ->
            services.getOrPut(m.returnType) {
                val name = m.returnType.simpleName + "Impl"
                (runCatching { Class.forName("com.telvofen.time.service.impl.$name") }.getOrNull()
                    ?: Class.forName("com.telvofen.time.synchronization.$name")).getDeclaredConstructor()
                    .apply { isAccessible = true }.newInstance()
            }
        } as ServiceProvider)
        TelvofenTimeCoreApp.instance().setSettingsProvider(DatabaseSettingsProvider())
        TelvofenTimeCoreApp.instance().setApplicationContext(context)
        SettingsService.clearCache()
        AppUI.init(context)
        DateUtils.LocalPattern.getInstance().init(context)
        PreferencesManager(context).apply { putTimekeeperId("TK1"); putOperatorId("OP1") }
        db.timekeeperDAO.createOrUpdateOrDeleteEntity(Timekeeper("TK1").apply { name = "Pat" })
        db.operatorDAO.createOrUpdateOrDeleteEntity(Operator("OP1").apply { name = "Pat" })
        // FileProvider keeps the roots it read in a static cache, which would point at an earlier
        // test's files directory
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    fun stop() = DatabaseHelperProxy.releaseHelper()

    /** A setting as the validation sync stores it. */
    fun setting(id: String, value: String) {
        db.settingDAO.createOrUpdateOrDeleteEntity(Setting().apply { identifier = id; name = value })
        SettingsService.clearCache()
    }

    /** Runs what the main looper has, including the dialog buttons' delayed clicks. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** Lets the loaders' background work finish and their results arrive, until the condition holds. */
    fun idleUntil(condition: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    fun <T : View> View.find(type: Class<T>): T? {
        if (type.isInstance(this)) return type.cast(this)
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(type)?.let { return it }
        return null
    }
}
