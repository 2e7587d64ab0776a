/*
 * Exercises the app's home screen widgets and its broadcast receivers without a launcher. place()
 * builds the AppWidgetProviderInfo from the provider XML named in the manifest, binds an id, and
 * sends that provider an update; ShadowAppWidgetManager then returns the view it holds for that
 * id. For collection widgets, rowsOf() acts as the host, binding the declared RemoteViewsService
 * and laying out its factory's rows in the ListView. Widget clicks start activities on the
 * application context, and started() reads them back one by one. Data comes from SignedInApp
 * first, and stop() resets the Joda clock and the timer service before closing the app.
 */
package com.telvofen.time.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.preference.ListPreference
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Chronometer
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.TextView
import com.telvofen.time.R
import com.telvofen.time.TelvofenTimeApp
import com.telvofen.time.activity.PassCodeActivity
import com.telvofen.time.activity.SingleFragmentActivity
import com.telvofen.time.activity.WidgetPreferencesActivity
import com.telvofen.time.async.SyncTimerUpdater
import com.telvofen.time.core.model.entity.Client
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.service.impl.TimerService
import com.telvofen.time.testing.SignedInApp
import com.telvofen.time.testing.SignedInApp.Companion.shown
import com.telvofen.time.ui.fragment.EntryDetailsFragment
import com.telvofen.time.widget.fragment.preferences.StatisticWidgetPreferences
import com.telvofen.time.widget.provider.CreateMemoWidgetProvider
import com.telvofen.time.widget.provider.EntriesListWidgetProvider
import com.telvofen.time.widget.provider.StatisticWidgetProvider
import com.telvofen.time.widget.provider.TimersListWidgetProvider
import com.telvofen.time.widget.service.EntriesListWidgetService
import com.telvofen.time.widget.service.TimersListWidgetService
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
@Config(application = TelvofenTimeApp::class)
class WidgetJobsTest {
    private val app = SignedInApp()
    private val context get() = RuntimeEnvironment.getApplication()
    private val widgets get() = AppWidgetManager.getInstance(context)
    /**
     * Widget ids handed out by place(), starting at 1 and unique within one test.
     */
    private var nextId = 1
    /**
     * Namespace of the android: attributes read from the provider XML.
     */
    private val ANDROID = "http://schemas.android.com/apk/res/android"

    @After
    fun stop() {
        // The clock is restored and the timer service stopped before close(), since a test may end
        // with a fixed clock or a running timer.
        DateTimeUtils.setCurrentMillisSystem()
        TimerService.getTimerService().stopTimer()
        app.close()
    }

    /**
     * Runs every task queued on the main looper at the current fake time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Places a widget as the home screen does: reads the provider's appwidget-provider XML that the
     * manifest names, binds an id to the provider at a size, then has it updated.
     */
    private fun place(provider: Class<out AppWidgetProvider>, widthDp: Int = 300, update: Boolean = true): Int {
        val component = ComponentName(context, provider)
        // The receiver's meta-data holds the resource id of the provider XML under
        // META_DATA_APPWIDGET_PROVIDER.
        val meta = context.packageManager.getReceiverInfo(component, PackageManager.GET_META_DATA).metaData
        val xml = context.resources.getXml(meta.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        // Advances to the first start tag, which must be the root appwidget-provider element.
        while (xml.next() != XmlPullParser.START_TAG) continue
        assertEquals("appwidget-provider", xml.name)
        shadowOf(widgets).addInstalledProvider(AppWidgetProviderInfo().apply {
            this.provider = component
            // Only initialLayout and configure are copied from the XML; initialLayout is 0 when
            // the attribute is absent.
            initialLayout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0)
            // configure is read as a class name in this package, or left null when the provider
            // names none.
            configure = xml.getAttributeValue(ANDROID, "configure")?.let { ComponentName(context.packageName, it) }
        })
        val id = nextId++
        shadowOf(widgets).setAllowedToBindAppWidgets(true)
        // Binding succeeds only because the shadow was told, just before, that binding is allowed.
        assertTrue(widgets.bindAppWidgetIdIfAllowed(id, component))
        // The maximum width is passed in dp through the widget's options; it is 300 by default.
        widgets.updateAppWidgetOptions(id, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp) })
        // With update = false the widget stays unupdated until its configuration finishes, as the
        // statistic test needs.
        if (update) update(provider, id)
        return id
    }

    /** The system's update broadcast, delivered to the provider it names (Robolectric would hand it to every provider). */
    private fun update(provider: Class<out AppWidgetProvider>, vararg ids: Int) {
        // A new provider instance receives the broadcast directly, with its own component set and
        // only the given ids.
        provider.getDeclaredConstructor().newInstance().onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(ComponentName(context, provider)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        idle()
    }

    /**
     * Text of a TextView below this view, as a String for equality checks.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The home screen's part for a collection widget: it binds the RemoteViewsService that the
     * manifest declares for the list and lays out the rows the service's factory gives.
     */
    private fun rowsOf(list: ListView, service: Class<out RemoteViewsService>): List<View> {
        val info = context.packageManager.getServiceInfo(ComponentName(context, service), 0)
        // The service must require BIND_REMOTEVIEWS, the permission a host binds it with.
        assertEquals("android.permission.BIND_REMOTEVIEWS", info.permission)
        // The service is created through Robolectric and asked for a factory with an empty intent.
        // onCreate is called next, before count or rows are read.
        val factory = Robolectric.buildService(service).create().get().onGetViewFactory(Intent())
        factory.onCreate()
        // The BaseAdapter takes the count, the ids and each row's RemoteViews from the factory,
        // applying each row against the list.
        list.adapter = object : BaseAdapter() {
            override fun getCount() = factory.count
            override fun getItem(position: Int) = position
            override fun getItemId(position: Int) = factory.getItemId(position)
            // as the host's adapter does, the row is marked a collection child (RemoteViews' hidden FLAG_WIDGET_IS_COLLECTION_CHILD)
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) = factory.getViewAt(position)
                .also { RemoteViews::class.java.getMethod("addFlags", Int::class.java).invoke(it, 2) }.apply(context, parent)
        }
        // An exact 600 by 1200 pixel measure and layout make the ListView create its child rows;
        // only rows that fit that height are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 600, 1200)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The activity a widget's click started. */
    private fun started(): Intent {
        // nextStartedActivity pops one start from the application context, so each call reads the
        // activity started by one click.
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(SingleFragmentActivity::class.java.name, intent.component?.className)
        return intent
    }

    @Test
    fun the_add_memo_widget_opens_the_entry_screen_in_memo_mode() {
        // Memo mode is set before the widget is placed, so its button reads "Add memo".
        app.prefs.putMemoMode(true)
        val view = shadowOf(widgets).getViewFor(place(CreateMemoWidgetProvider::class.java))
        assertEquals("Add memo", view.text(R.id.btn_name))
        assertTrue(view.findViewById<View>(R.id.add_memo).performClick())
        idle()
        val opened = started()
        assertEquals(EntryDetailsFragment::class.java, opened.getSerializableExtra("fragment"))
        // The entry screen receives memo mode as an intent extra and shows its memo editor once
        // started.
        assertTrue(opened.getBooleanExtra(EntryDetailsFragment.ARG_MEMO_MODE_ACTIVE, false))
        val screen = Robolectric.buildActivity(SingleFragmentActivity::class.java, opened).setup().get()
        idle()
        assertTrue(screen.shown(R.id.memoEditText))
    }

    @Test
    fun the_todays_entries_widget_shows_the_entries_and_total_and_opens_them() {
        app.newEntry("Call with Bob", minutes = 90)
        app.newEntry("Draft the contract", matter = "M2", minutes = 30)
        val view = shadowOf(widgets).getViewFor(place(EntriesListWidgetProvider::class.java))
        assertEquals("Today", view.text(R.id.title))
        // 90 plus 30 minutes gives the day's 2 h.
        assertEquals("2 h", view.text(R.id.tv_left_time))

        val list = view.findViewById<ListView>(R.id.entries_lv)
        val rows = rowsOf(list, EntriesListWidgetService::class.java)
        val call = rows.single { it.text(R.id.entry_narrative_tv) == "Call with Bob" }
        assertEquals("Acme Corp (C1)", call.text(R.id.entry_client_tv))
        // newEntry gives the matter the same name and identifier, hence "M1 (M1)".
        assertEquals("M1 (M1)", call.text(R.id.entry_matter_tv))
        // 90 minutes is shown as 1.50 h.
        assertEquals("1.50 h", call.text(R.id.entry_total_tv))

        // The click goes through the list with the row's own position.
        assertTrue(list.performItemClick(call, rows.indexOf(call), 0))
        val opened = started()
        assertEquals(EntryDetailsFragment::class.java, opened.getSerializableExtra("fragment"))
        // The entry travels serialized in the "entry" extra.
        assertEquals("Call with Bob", (opened.getSerializableExtra("entry") as Entry).narrative)

        assertTrue(view.findViewById<View>(R.id.add_entry).performClick())
        val add = started()
        assertEquals(EntryDetailsFragment::class.java, add.getSerializableExtra("fragment"))
        // The add button opens the same screen with no entry extra.
        assertFalse(add.hasExtra("entry"))
    }

    @Test
    fun the_statistic_widget_is_configured_then_shows_the_period_and_follows_its_update_action() {
        app.newEntry("Call with Bob", minutes = 90)
        val id = place(StatisticWidgetProvider::class.java, update = false)
        // the home screen starts the configuration the provider's info names
        assertEquals(WidgetPreferencesActivity::class.java.name, widgets.getAppWidgetInfo(id).configure?.className)
        // The configure intent carries the widget id, as the home screen sends it.
        val configure = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(widgets.getAppWidgetInfo(id).configure)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val screen = Robolectric.buildActivity(WidgetPreferencesActivity::class.java, configure).setup().get()
        val preferences = screen.fragmentManager.findFragmentById(android.R.id.content) as StatisticWidgetPreferences
        (preferences.findPreference("widget_statistic_period") as ListPreference).value = "1"
        // The done button in the action bar's custom view ends the configuration with a result.
        assertTrue(screen.actionBar!!.customView.findViewById<View>(R.id.actionbar_done).performClick())
        idle()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The result returns the same widget id that the configuration was started with.
        assertEquals(id, shadowOf(screen).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        val view = shadowOf(widgets).getViewFor(id)
        assertEquals("Week", view.text(R.id.tv_caption))
        // After configuration the widget shows the 90 minutes as 1.5.
        assertEquals("1.5", view.text(R.id.tv_left_time))

        app.newEntry("Draft the contract", minutes = 60)
        // The provider's own ACTION_UPDATE broadcast makes it recount: 90 plus 60 minutes gives
        // 2.5.
        context.sendBroadcast(Intent(StatisticWidgetProvider.ACTION_UPDATE))
        idle()
        assertEquals("2.5", shadowOf(widgets).getViewFor(id).text(R.id.tv_left_time))
    }

    @Test
    fun the_timers_widget_lists_the_timer_templates_and_the_running_one() {
        val templates = ServiceManager.getEntryTemplateService()
        for (caption in listOf("Calls", "Drafting")) {
            val template = templates.getNewEntryTemplate(app.prefs.timekeeperId, app.prefs.operatorId).apply {
                this.caption = caption
                // the form saves the client it picks from the server's search
                client = ServiceManager.getClientService().createIfNotExists(Client("C1").apply { name = "Acme Corp" })
                color = 0
            }
            // Each template is saved with the user field validations the service derives for it.
            assertTrue(templates.createAndSaveTimerTemplate(template, ServiceManager.getUserFieldsService().getEntryValidations(template),
                app.prefs.timekeeperId, app.prefs.operatorId))
        }
        // the timers screen starts "Calls" five minutes ago
        val calls = templates.timeSaverEntries.single { it.template.caption == "Calls" }
        // The updater works on the same prefs, and the start time passed in is where the running
        // timer's count begins.
        SyncTimerUpdater(app.prefs, ServerCapabilitiesDataProvider(app.prefs)).startTimer(context, calls, DateTime.now().minusMinutes(5))

        val view = shadowOf(widgets).getViewFor(place(TimersListWidgetProvider::class.java))
        assertEquals("Timers", view.text(R.id.title))
        val rows = rowsOf(view.findViewById(R.id.timers_lv), TimersListWidgetService::class.java)
        // Captions are shown in upper case, Calls first and then Drafting.
        assertEquals(listOf("CALLS", "DRAFTING"), rows.map { it.text(R.id.caption) })
        assertEquals("Acme Corp (C1)", rows[0].text(R.id.client))
        // After five minutes the running chronometer starts with "05:", while the idle row shows
        // "00:00".
        assertTrue(rows[0].findViewById<Chronometer>(R.id.timer).text.startsWith("05:"))
        assertEquals("00:00", rows[1].findViewById<Chronometer>(R.id.timer).text.toString())
    }

    @Test
    fun receivers_refresh_the_day_ask_the_pin_after_screen_off_and_force_the_fingerprint_offer_after_an_upgrade() {
        app.newEntry("Call with Bob", minutes = 90)
        val main = Robolectric.buildActivity(com.telvofen.time.activity.MainActivity::class.java).setup()
        idle()
        // The day has an entry, so the empty view is hidden.
        assertFalse(main.get().shown(R.id.no_entries_view))
        // midnight passes: the next minute's tick shows the new, empty day
        DateTimeUtils.setCurrentMillisFixed(DateTime.now().plusDays(1).withTimeAtStartOfDay().plusMinutes(1).millis)
        // The tick is broadcast by the test itself, because only the Joda clock was moved.
        context.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        idle()
        assertTrue(main.get().shown(R.id.no_entries_view))
        // the date set back to today shows its entries again
        DateTimeUtils.setCurrentMillisSystem()
        context.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        idle()
        assertFalse(main.get().shown(R.id.no_entries_view))

        // with a PIN, the screen going off makes the return ask for it
        app.prefs.putPassCode("1234")
        // A pause and resume with no screen-off in between must not ask for the PIN.
        main.pause().stop().start().resume()
        assertEquals(null, shadowOf(main.get()).nextStartedActivity)
        main.pause()
        // SCREEN_OFF arrives while the screen is paused, so the next resume starts
        // PassCodeActivity.
        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        main.stop().start().resume()
        val ask = shadowOf(main.get()).nextStartedActivity
        assertEquals(PassCodeActivity::class.java.name, ask.component?.className)
        assertEquals(PassCodeActivity.ENTER_PIN_CODE_FRAGMENT, ask.getIntExtra(PassCodeActivity.FRAGMENT_PARAM, 0))

        // an upgrade of this package offers the fingerprint again; another package's does not. The
        // system hands the broadcast to the receiver the manifest registers for it (Robolectric's
        // own delivery drops the filter's data scheme).
        app.prefs.notForceToEnableFingerprint()
        // The receiver is found by querying the manifest's receivers for the intent, which must
        // match exactly one, and is then called directly.
        fun replaced(pkg: String) = Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:$pkg")).also { intent ->
            val receiver = context.packageManager.queryBroadcastReceivers(intent, 0).single().activityInfo.name
            (Class.forName(receiver).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(context, intent)
        }
        // Another package's upgrade leaves the flag unset.
        replaced("com.other.app")
        assertFalse(app.prefs.isForceToEnableFingerprint)
        // This package's own upgrade sets the flag that forces the fingerprint offer.
        replaced("com.telvofen.time")
        assertTrue(app.prefs.isForceToEnableFingerprint)
    }
}
