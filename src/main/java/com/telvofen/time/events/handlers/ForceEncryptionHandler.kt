/*
 * Compares the device's storage encryption state with a settings flag and shows or hides a
 * blocking dialog to match. Both ApplicationResumedEvent and NotificationsEvent, delivered on the
 * main thread, re-run the same check. The dialog is reached only through the ForceEncryptionDialog
 * interface, and its click listener is installed once, in init.
 */
package com.telvofen.time.events.handlers

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings

import com.telvofen.time.core.events.ApplicationResumedEvent
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.ui.event.NotificationsEvent

import org.apache.log4j.Logger
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ForceEncryptionHandler(private val context: Context, private val dialog: ForceEncryptionDialog) {
    private val devicePolicyManager: DevicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    init {
        // The click opens security settings only while encryption is still inactive, then
        // dismisses the dialog either way. The next resume runs the check again and shows the
        // dialog again if encryption is still inactive.
        dialog.setListener(DialogInterface.OnClickListener { di, _ ->
            if (devicePolicyManager.storageEncryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) {
                context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
            }
            di.dismiss()
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun on(e: ApplicationResumedEvent) = handleEvent()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun on(e: NotificationsEvent) = handleEvent()

    private fun handleEvent() {
        val encryptionState = devicePolicyManager.storageEncryptionStatus
        val forceDeviceEncryption = SettingsService.isForceDeviceEncryption()

        // Returning here skips the when block, so with an unsupported device the dialog is neither
        // shown nor dismissed.
        if (forceDeviceEncryption && encryptionState == DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED) {
            LOG.warn("Device encryption required by server but device is not support encryption option")
            return
        }

        // This case is only logged and falls through. Because the state is not INACTIVE, a dialog
        // already showing is dismissed below.
        if (forceDeviceEncryption && encryptionState == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY) {
            LOG.warn("Device encryption required by server but. Storage system has enabled encryption but no password is set")
        }

        when {
            // Example: flag on, state INACTIVE and no dialog showing means show. Flag off with a
            // dialog showing means dismiss. The isActive checks keep a second dialog from being
            // stacked on top of the first.
            encryptionState == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE && forceDeviceEncryption && !dialog.isActive() -> dialog.show()
            (!forceDeviceEncryption || encryptionState != DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) && dialog.isActive() -> dialog.dismiss()
        }
    }

    interface ForceEncryptionDialog {
        fun isActive(): Boolean
        fun show()
        fun dismiss()
        fun setListener(listener: DialogInterface.OnClickListener)
    }

    companion object {
        private val LOG = Logger.getLogger(ForceEncryptionHandler::class.java.simpleName, TelvoFenLoggerFactory.getInstance())
    }
}
