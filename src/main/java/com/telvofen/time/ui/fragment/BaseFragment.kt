/*
 * Holds behaviour shared by the app's fragments. Subclasses tune it by overriding hooks: an event
 * bus subscription, the options menu flag and an action bar title. Registration happens in
 * onCreate and is undone in onDestroy, and the title is applied on every resume. It also provides
 * a helper that opens a given fragment class inside the single-fragment activity.
 */
package com.telvofen.time.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.telvofen.time.activity.SingleFragmentActivity
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import org.apache.log4j.Logger
import org.greenrobot.eventbus.EventBus

/**
 * Base fragment, use it to reduce the amount of common code across fragments.
 *
 */
@Suppress("DEPRECATION")
abstract class BaseFragment : Fragment() {

    private companion object {
        private val LOG: Logger = Logger.getLogger(
            BaseFragment::class.java.simpleName,
            TelvoFenLoggerFactory.getInstance()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (useEventBus()) {
            // Registration here is matched by unregistration in onDestroy, so the override should
            // return the same value for the fragment's whole life.
            EventBus.getDefault().register(this)
        }
        setHasOptionsMenu(hasOptionMenu())
        LOG.info("Created fragment ${javaClass.simpleName}")
    }

    override fun onDestroy() {
        super.onDestroy()
        if (useEventBus()) {
            EventBus.getDefault().unregister(this)
        }
        LOG.info("Destroyed fragment ${javaClass.simpleName}")
    }

    @SuppressLint("RestrictedApi")
    override fun onResume() {
        super.onResume()
        val title = getTitle()
        if (title != null) {
            // The cast assumes the host activity is an AppCompatActivity and throws otherwise; a
            // missing action bar is simply skipped.
            val actBar = (activity as AppCompatActivity).supportActionBar
            actBar?.setTitle(title)
        }
    }

    protected fun startSingleFragmentActivity(
        fragmentClass: Class<out Fragment?>,
        bundle: Bundle? = null
    ) {
        // The fragment class travels as a serializable extra under "fragment", and any bundle
        // entries are merged into the same intent.
        val intent = Intent(activity, SingleFragmentActivity::class.java)
            .putExtra("fragment", fragmentClass)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        requireActivity().startActivity(intent)
    }

    protected open fun getTitle(): String? {
        return null
    }

    protected open fun useEventBus(): Boolean {
        return false
    }

    protected open fun hasOptionMenu(): Boolean {
        return true
    }

    open fun navigationModeStandard(): Boolean {
        return true
    }
}
