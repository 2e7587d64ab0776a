/*
 * Creates the activity's event-bus subscribers and controls when they are subscribed. build
 * constructs three handlers and registers each one with the given EventBus, and unregister removes
 * those same instances. The force-encryption handler gets a dialog adapter that looks up its
 * fragment by a fixed tag in the activity's fragment manager, so a dialog the system has recreated
 * can still be found and controlled.
 */
package com.telvofen.time.events

import android.content.DialogInterface

import androidx.fragment.app.FragmentActivity

import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.events.handlers.ForceEncryptionHandler
import com.telvofen.time.events.handlers.SyncContactsEventHandler
import com.telvofen.time.events.handlers.SyncExclusionEventHandler
import com.telvofen.time.ui.dialog.lsupport.InfoDialog
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment

import org.greenrobot.eventbus.EventBus

class EventsHandlerBuilder(private val eventBus: EventBus, private val activity: FragmentActivity) {

    /**
     * Adapter between the handler and an InfoDialog. isActive, dismiss and the listener all look
     * up the shown dialog by tag instead of trusting the local instance.
     */
    private val forceEncryptionDialog = object : ForceEncryptionHandler.ForceEncryptionDialog {
        // The template instance is created once. It cannot be cancelled, so back presses and
        // outside touches leave it open, and the user must leave through the positive button.
        private val infoDialog = InfoDialog().apply {
            setMessage(TranslationService.getTranslation(Translations.FORCE_DEVICE_ENCRYPTION))
            setCaption(TranslationService.getTranslation(Translations.CHANGE_SETTINGS))
            isCancelable = false
        }

        override fun isActive() = activity.supportFragmentManager.findFragmentByTag(LDialogFragment.TAG.FORCE_ENCRYPTION_DIALOG.name) != null
        override fun show() = infoDialog.show(activity.supportFragmentManager, LDialogFragment.TAG.FORCE_ENCRYPTION_DIALOG.name)
        // The shown fragment takes priority because, after the activity is recreated, the dialog
        // on screen may be a restored instance rather than infoDialog. When nothing is shown, the
        // call falls back to the template.
        override fun dismiss() = (shownDialog() ?: infoDialog).dismiss()
        // The listener is set on the template for future shows and also on any instance already on
        // screen, so a restored dialog reacts to clicks too.
        override fun setListener(listener: DialogInterface.OnClickListener) = infoDialog.setPositiveListener(listener).also { shownDialog()?.setPositiveListener(listener) }

        private fun shownDialog() = activity.supportFragmentManager.findFragmentByTag(LDialogFragment.TAG.FORCE_ENCRYPTION_DIALOG.name) as? InfoDialog
    }

    /**
     * This is only set by build, so unregister must not be called before build has run.
     */
    private lateinit var handlers: Iterable<Any>

    fun build() {
        handlers = listOf(
                SyncExclusionEventHandler(activity),
                SyncContactsEventHandler(activity),
                ForceEncryptionHandler(activity, forceEncryptionDialog)
        )

        handlers.forEach { eventBus.register(it) }
    }

    fun unregister() {
        handlers.forEach { eventBus.unregister(it) }
    }
}
