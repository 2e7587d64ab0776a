package com.telvofen.time.dao.util

import androidkeystore.AndroidKeyStoreProvider
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * The host's share of the device: Robolectric has no AndroidKeyStore, so each test environment gets
 * the key store stand-in (stubs/androidkeystore), as a device's framework installs its provider
 * before the app starts. Registered in META-INF/services.
 */
class AndroidKeyStoreHost : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = AndroidKeyStoreProvider.install()
}
