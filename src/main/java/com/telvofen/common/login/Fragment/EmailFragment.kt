/*
 * Email entry screen of the login flow: it shows an email editor, a go button and a settings
 * button, and forwards their events with the current text to listeners registered per action
 * through IEmailView. Loading state and the validity reported back by the presenter are combined
 * in updateState to enable the widgets and show the progress indicator. Permissions handed in
 * through requestPermissions are checked once the view exists, and again on resume after a full
 * grant or a trip to the app settings screen. The outcome goes back through the permission
 * listener.
 */
package com.telvofen.common.login.Fragment

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.StyleRes
import androidx.core.content.PermissionChecker

import com.telvofen.common.login.Common.AfterTextChangedListener
import com.telvofen.common.login.R
import com.telvofen.common.login.Utils.ResourceUtils
import com.telvofen.common.login.Utils.ThemedInflater

import java.util.EnumMap

internal class EmailFragment : BaseFragment(), IEmailView {

    /**
     * One listener per action; setting an action again replaces its earlier listener.
     */
    private val listeners = EnumMap<IEmailView.Action, IEmailView.ActionListener>(
        IEmailView.Action::class.java
    )

    private var state: FragmentState = FragmentState.ENABLED
    private var isValid: Boolean = false
    private var initialValue: String? = null
    private var themeId: Int? = null
    private var listener: IEmailView.IPermissionRequestListener? = null
    private var permissions: Array<String>? = null
    /**
     * When true, the next check opens the system app details screen instead of the runtime dialog;
     * it is cleared once used.
     */
    private var doNotAskAgain: Boolean = false
    /**
     * Set after sending the user to settings or after a full grant, so the next onResume re-runs
     * the check exactly once.
     */
    private var verifyPermissions: Boolean = false

    fun setTheme(@StyleRes themeId: Int) {
        this.themeId = themeId
    }

    override fun setListener(action: IEmailView.Action, listener: IEmailView.ActionListener) {
        listeners[action] = listener
    }

    override fun startLoading() {
        state = FragmentState.DISABLED
        updateState()
    }

    override fun stopLoading() {
        state = FragmentState.ENABLED
        updateState()
    }

    override fun setInitialValue(initValue: String?) {
        initialValue = initValue
    }

    /**
     * goButton is enabled only while this is true and the screen is not loading.
     */
    override fun setValidInput(isValid: Boolean) {
        this.isValid = isValid
        updateState()
    }

    override fun requestPermissions(
        permissions: Array<String>,
        permissionRequestListener: IEmailView.IPermissionRequestListener,
        requestImmediately: Boolean,
        doNotAskAgain: Boolean
    ) {
        this.permissions = permissions
        this.doNotAskAgain = doNotAskAgain
        this.listener = permissionRequestListener
        // Without an immediate request the permissions are only stored, and onViewCreated issues
        // the request.
        if (requestImmediately) {
            performPermissionRequest()
        }
    }

    /**
     * Reads a string attribute from the theme given to setTheme, so setTheme must be called first.
     */
    override fun getPermissionConsentRequiredMessage(viaSettings: Boolean): String {
        return if (viaSettings) {
            ResourceUtils.getAttrStringValue(
                context,
                themeId!!,
                R.attr.common_login_grant_permissions_via_settings
            ).toString()
        } else {
            ResourceUtils.getAttrStringValue(
                context,
                themeId!!,
                R.attr.common_login_grant_permissions_via_dialog
            ).toString()
        }
    }

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View {
        val inflater: ThemedInflater = ThemedInflater(layoutInflater, themeId)
        return inflater.inflate(R.layout.fragment_email)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Prefilling happens before the text watcher is attached below, so it does not fire
        // ValidateInput.
        initialValue?.let { requireView().findViewById<EditText>(R.id.emailEditor).setText(it) }

        requireView().findViewById<EditText>(R.id.emailEditor).apply {
            // Visible-password variation keeps the keyboard from offering suggestions
            inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

            configureTextChangeListener(this)
            configureSubmitListener(this)
        }

        configureClickListener(requireView().findViewById(R.id.goButton), IEmailView.Action.Next)
        configureClickListener(
            requireView().findViewById(R.id.settingsButton),
            IEmailView.Action.Settings
        )
        // Issues any permission request stored before the view existed.
        performPermissionRequest()
    }

    override fun onResume() {
        super.onResume()
        if (verifyPermissions) {
            verifyPermissions = false
            performPermissionRequest()
        }
        // With a prefilled email, every resume triggers NextToEnvironmentSelection with that
        // value.
        tryStepOnward()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results with another request code, or with permission and grant arrays of different
        // lengths, are ignored.
        if (listener != null && requestCode == PERMISSION_REQUEST_CODE && permissions.size == grantResults.size) {
            val missingPermissions = mutableListOf<String>()
            var deniedPermissionCount = 0

            for (j in grantResults.indices) {
                if (grantResults[j] != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(permissions[j])
                    // A denial for which no rationale should be shown is counted as one the dialog
                    // can no longer ask for.
                    if (!shouldShowRequestPermissionRationale(permissions[j])) {
                        deniedPermissionCount++
                    }
                }
            }

            // The flag is true only when every missing permission is in that count; for example
            // two denials with one rationale give 1 against 2, so false. With nothing missing it
            // is also true, as 0 equals 0.
            listener?.permissionRequestResult(
                missingPermissions.toTypedArray(),
                deniedPermissionCount == missingPermissions.size
            )

            // After a full grant the next onResume re-checks, finds nothing missing and only logs.
            if (missingPermissions.isEmpty()) {
                verifyPermissions = true
            }
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        updateState()
    }

    private fun configureClickListener(view: View, action: IEmailView.Action) {
        // If no listener is set for the action, the click does nothing.
        view.setOnClickListener {
            listeners[action]?.triggered(
                requireView()
                    .findViewById<EditText>(R.id.emailEditor)!!.text.toString()
            )
        }
    }

    private fun configureSubmitListener(editText: EditText) {
        // Enter or IME Done submits by clicking goButton, but only while it is enabled, so loading
        // or invalid input blocks submission. Returning false leaves other editor actions to the
        // default handling.
        editText.setOnEditorActionListener { view: TextView, i: Int, keyEvent: KeyEvent? ->
            val isValidSubmit =
                requireView().findViewById<Button>(R.id.goButton).isEnabled &&
                    (keyEvent?.keyCode == KeyEvent.KEYCODE_ENTER || i == EditorInfo.IME_ACTION_DONE)

            if (isValidSubmit) {
                requireView().findViewById<Button>(R.id.goButton).performClick()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
    }

    private fun configureTextChangeListener(editText: EditText) {
        editText.addTextChangedListener(
            object : AfterTextChangedListener() {
                override fun afterTextChanged(editable: Editable) {
                    // A ValidateInput listener must be registered before the user types.
                    listeners[IEmailView.Action.ValidateInput]!!.triggered(editable.toString())
                }
            }
        )
    }

    private fun performPermissionRequest() {
        // A null or empty permission list skips the whole check.
        if (permissions?.isNotEmpty() == true) {
            val missingPermissions = mutableListOf<String>()
            for (permission in permissions!!) {
                if (PermissionChecker.checkSelfPermission(context!!, permission) != PermissionChecker.PERMISSION_GRANTED) {
                    missingPermissions.add(permission)
                }
            }

            if (missingPermissions.isEmpty()) {
                Log.e("DB", "PERMISSION GRANTED")
            } else {
                // Settings is opened once; verifyPermissions makes onResume check again on return,
                // and clearing doNotAskAgain makes that check use the runtime dialog for anything
                // still missing.
                if (doNotAskAgain) {
                    verifyPermissions = true
                    doNotAskAgain = false
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    intent.data = Uri.fromParts("package", context?.packageName, null)
                    startActivity(intent)
                } else {
                    // Only the missing permissions are requested; the answer arrives in
                    // onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
                    requestPermissions(missingPermissions.toTypedArray(), PERMISSION_REQUEST_CODE)
                }
            }
        }
    }

    /**
     * Needs the view to exist. While loading, the editor and button are disabled and the spinner
     * shows; when enabled but invalid, only the button stays disabled.
     */
    private fun updateState() {
        val isEnabled = state == FragmentState.ENABLED
        requireView().findViewById<EditText>(R.id.emailEditor).isEnabled = isEnabled
        requireView().findViewById<Button>(R.id.goButton).isEnabled = isEnabled && isValid
        requireView().findViewById<ProgressBar>(R.id.activityIndicator).visibility =
            if (isEnabled) View.GONE else View.VISIBLE
    }

    private fun tryStepOnward() {
        initialValue?.let { listeners[IEmailView.Action.NextToEnvironmentSelection]?.triggered(it) }
    }

    companion object {
        private const val PERMISSION_REQUEST_CODE = 274
    }
}
