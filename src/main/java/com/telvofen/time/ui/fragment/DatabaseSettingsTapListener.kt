/*
 * Counts taps through the counter field of the SettingsFragment passed in, so the count lasts only
 * as long as that fragment instance.
 */
package com.telvofen.time.ui.fragment

import android.content.Intent
import android.view.View

import com.telvofen.time.activity.SingleFragmentActivity

// Opens the database settings screen after seven taps, then starts counting again.
internal class DatabaseSettingsTapListener(private val fragment: SettingsFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        fragment.counter++
        if (fragment.counter >= 7) {
            fragment.requireActivity().also {
                val intent = Intent(fragment.activity, SingleFragmentActivity::class.java)
                intent.putExtra("fragment", DatabaseSettingsFragment::class.java)
                it.startActivity(intent)
            }
            fragment.counter = 0
        }
    }
}
