package com.telvofen.time.dao.util

import androidkeystore.AndroidKeyStoreProvider
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * The host's share of the device: Robolectric has no AndroidKeyStore, so each test environment gets
 * the key store stand-in (stubs/androidkeystore), as a device's framework installs its provider
 * before the app starts; and an uncaught exception in a background thread is printed (below).
 * Registered in META-INF/services.
 */
class AndroidKeyStoreHost : TestEnvironmentLifecyclePlugin {
    /**
     * This runs for every test environment, before the application is created, so the app finds
     * AndroidKeyStore from its first use.
     */
    override fun onSetupApplicationState() {
        AndroidKeyStoreProvider.install()
        // A device ends the app's process on an uncaught exception in a background thread (the app's
        // crash reporter does so when no handler stands before it); here that process is the test
        // JVM of every later test class, so the host prints the exception instead.
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            System.err.println("Uncaught in $thread:")
            e.printStackTrace()
        }
    }
}
