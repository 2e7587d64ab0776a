package com.telvofen.time.testing

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.telvofen.time.R
import com.telvofen.time.activity.LoginActivity
import com.telvofen.time.activity.MainActivity
import com.telvofen.time.activity.PassCodeActivity
import com.telvofen.time.core.model.entity.Client
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.model.entity.Matter
import com.telvofen.time.core.model.entity.Validation
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.dao.DatabaseHelper
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.synchronization.SyncWorker
import com.telvofen.time.ui.event.synchronization.SynchronizationCompleteEvent
import com.telvofen.time.ui.fragment.TimesheetFragment
import com.telvofen.time.utils.DatabaseHelperProxy
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.joda.time.LocalDate
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.StubServers

/**
 * The app started from its launcher against the server stand-ins, on a device with a network, and
 * signed in the way a new user does (e-mail, then credentials) with jdoe of stubs/time-server.
 * Use it from a test run with `@Config(application = TelvofenTimeApp::class)` and [close] it in
 * `@After`. The app's own WorkManager (its SyncWorkerFactory) runs the sync work it schedules; as
 * in a new process, the first sync worker clears the clients, matters and user field values that
 * no entry uses.
 */
class SignedInApp(val servers: StubServers = StubServers.start(), timekeeper: String? = null) : AutoCloseable {
    /**
     * These are getters, not stored values. close() nulls the statics behind them, so each read
     * reaches the current instance.
     */
    val context get() = RuntimeEnvironment.getApplication()
    val prefs get() = PreferencesManager(context)
    val db: DatabaseHelper get() = DatabaseHelper.getHelper()
    /** Synchronizations finished so far (the app's completion events). */
    val syncs = AtomicInteger()
    /** The screen the login opened: the main screen, or the PIN screen when the server requires a PIN. */
    lateinit var started: Intent

    /**
     * The order matters. The network and the sync flags are set before sign-in starts any sync
     * work. The subscription comes before the first completion event, or [syncs] would count too
     * few.
     */
    init {
        // The timesheet's date lives as long as the app's process, which here outlives a test.
        TimesheetFragment.setStartDate(LocalDate.now())
        online()
        SyncWorker.resetFlags()
        EventBus.getDefault().register(this)
        signIn(timekeeper = timekeeper)
    }

    @Subscribe
    fun on(event: SynchronizationCompleteEvent) {
        // The counter is atomic because the event may be posted on a thread other than the test's.
        syncs.incrementAndGet()
    }

    /** From the launcher: e-mail, credentials (and [timekeeper] when the user has several), until the main screen is started. */
    fun signIn(email: String = "jdoe@example.com", login: String = "jdoe", password: String = "Secret-1", timekeeper: String? = null): Activity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // After a sign-out the app remembers the e-mail and opens the credentials screen at once.
        waitFor("the e-mail screen") { activity.shown(R.id.emailEditor) || activity.shown(R.id.usernameEditor) }
        if (activity.shown(R.id.emailEditor)) {
            activity.findViewById<EditText>(R.id.emailEditor).setText(email)
            activity.click(R.id.goButton)
        }
        // Credentials are typed only after the indicator has hidden, so the e-mail check has
        // finished first.
        waitFor("the credentials screen") { activity.shown(R.id.usernameEditor) && !activity.shown(R.id.activityIndicator) }
        activity.findViewById<EditText>(R.id.usernameEditor).setText(login)
        activity.findViewById<EditText>(R.id.passwordEditor).setText(password)
        activity.click(R.id.signInButton)
        if (timekeeper != null) pickTimekeeper(activity, timekeeper)
        val opened = listOf(MainActivity::class.java.name, PassCodeActivity::class.java.name)
        // nextStartedActivity hands each started intent out once, so it is kept in [started] as it
        // is read. A screen other than the main or PIN screen is passed over and the wait goes on.
        waitFor("the main screen") { shadowOf(activity).nextStartedActivity?.also { started = it }?.component?.className in opened }
        return activity
    }

    /** The main screen (the dashboard), once the sync its start schedules has finished. */
    fun main(): MainActivity = sync { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    /** Runs [start] and waits until a synchronization has finished after it. */
    fun <T> sync(start: () -> T): T {
        // The count is read before [start] runs, so a sync that [start] itself finishes still
        // counts. A sync that finished earlier does not end the wait.
        val before = syncs.get()
        return start().also { waitFor("a synchronization") { syncs.get() > before } }
    }

    /** Pulls the dashboard down, as a user asks for a sync. */
    fun MainActivity.pullToRefresh() {
        val layout = findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)
        // The listener is private and there is no touch gesture. isRefreshing is set first, as the
        // gesture would show the spinner.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        layout.isRefreshing = true
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * A new entry for today saved on the device, as the entry screen saves it, with a client and
     * matter of stubs/time-server/data.json as the screen's server search gives them.
     */
    fun newEntry(narrative: String, matter: String = "M1", minutes: Long = 90): Entry {
        val entries = ServiceManager.getEntryService()
        val client = Client("C1").apply { name = "Acme Corp" }
        val entry = entries.getNewEntry(LocalDate.now(), prefs.timekeeperId, prefs.operatorId, false).apply {
            this.client = client
            this.matter = Matter(matter).apply { name = matter; this.client = client }
            this.narrative = narrative
            // The adjustment is in seconds: the default 90 minutes gives 5400.
            manualAdjustment = minutes * 60
        }
        assertTrue(entries.saveEntry(entry, null, false))
        return entry
    }

    /** Waits for the syncs that saves started (flags 3, and 35 on release). */
    fun savesSynced() {
        for (name in listOf("Sync3", "Sync35")) {
            // A unique name that was never enqueued gives an empty list, and all() on it is true,
            // so that name passes at once.
            waitFor("the sync of a save") { WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().all { it.state.isFinished } }
        }
    }

    /** The app keeps its preferences store, database helper, settings cache and WorkManager in statics, which outlive a test. */
    override fun close() {
        // A sync that a save started and that outlives close leaves the next sign-in on a stale database.
        savesSynced()
        // Loaders are drained before the servers close, so no loader calls a closed server.
        // settle() also drops the default EventBus, and with it this object's subscription.
        settle()
        servers.close()
        WorkManager.getInstance(context).cancelAllWork()
        // Both static holders are cleared. Otherwise WorkManager.getInstance would keep returning
        // the instance built on this test's application and database.
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        PreferencesManager::class.java.getDeclaredField("provider").apply { isAccessible = true }.set(null, null)
        DatabaseHelperProxy.releaseHelper()
        SettingsService.clearCache()
    }

    companion object {
        /**
         * Before a test clears the app's statics: loaders still running on the AsyncTask pool would read
         * them (and fail on a pool thread, which ends the JVM), and the screens' subscriptions on the
         * default EventBus would outlive the test.
         */
        fun settle() {
            // The pool is declared an Executor. The cast gives access to activeCount and the
            // queue.
            val loaders = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
            // Both are checked, since a task can be queued while none is active.
            waitFor("the loaders") { loaders.activeCount == 0 && loaders.queue.isEmpty() }
            EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        }

        /**
         * This is false when the view is missing or when any ancestor is hidden.
         */
        fun Activity.shown(id: Int) = findViewById<View>(id)?.isShown == true
        /**
         * performClick is false when no click listener is set, so a button that does nothing fails
         * here.
         */
        fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())

        /** Picks a timekeeper in the list the server offers (R.id.list of the login or the settings). */
        fun pickTimekeeper(activity: Activity, id: String) {
            // Gives the group and child of the timekeeper, or null while the list is still
            // loading.
            fun find() = activity.findViewById<ExpandableListView>(R.id.list).expandableListAdapter.let { tks ->
                (0 until tks.groupCount).flatMap { g -> (0 until tks.getChildrenCount(g)).map { g to it } }
                    .firstOrNull { (g, c) -> (tks.getChild(g, c) as Validation).identifier == id }
            }
            waitFor("the timekeeper $id") { activity.shown(R.id.list) && find() != null }
            val list = activity.findViewById<ExpandableListView>(R.id.list)
            val (group, child) = find()!!
            // A row is built from the adapter because the child may not be laid out yet.
            val row = list.expandableListAdapter.getChildView(group, child, false, null, list)
            // The flat position counts group headers and expanded children. The packed position
            // turns the group and child into it.
            list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 1)
        }

        /** The device is on a validated network, which the app's sync work requires. */
        fun online() {
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // The capabilities go to the network that the info above made active, so that info is
            // set first.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }

        /** Runs the main looper (and so the app's background work) until [cond] holds. */
        fun waitFor(what: String, seconds: Int = 20, cond: () -> Boolean) {
            // This is wall time, not the looper's clock. 20 seconds gives 20000 ms. With zero
            // seconds or fewer the loop never runs and the wait fails at once.
            val end = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < end) {
                // Each round moves the looper's clock 20 ms so delayed posts come due. The sleep
                // gives background threads real time. The condition is checked after idling, so it
                // sees what that idle ran.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                if (cond()) return
                Thread.sleep(20)
            }
            throw AssertionError("timed out waiting for $what")
        }
    }
}
