/*
 * Reacts to GoodDynamics state: on authorization it aligns the Joda-Time default zone with the JVM
 * default and marks the app authorized, then builds preferences and schedules sync; on lock it
 * clears the flag.
 */
package com.telvofen.time

import com.telvofen.time.core.gd.GDStateAdapter
import com.telvofen.time.core.gd.GoodDynamics
import com.telvofen.time.synchronization.SyncWorkerScheduler

import java.util.TimeZone

import org.joda.time.DateTimeZone

class GoodDynamicsStateListener(private val app: TelvofenTimeApp) : GDStateAdapter() {

    override fun onAuthorized() {
        val timeZone = TimeZone.getDefault()
        DateTimeZone.setDefault(DateTimeZone.forID(timeZone.id))

        GoodDynamics.authorized()
        GoodDynamics.setAuthorized()
        // Must come before scheduling, which reads app.preferencesManager, a lateinit property
        // that this call assigns.
        app.initPreferencesAndDependent()
        SyncWorkerScheduler.schedule(app, app.preferencesManager)
    }

    override fun onLocked() {
        GoodDynamics.setAuthorized(false)
    }
}
