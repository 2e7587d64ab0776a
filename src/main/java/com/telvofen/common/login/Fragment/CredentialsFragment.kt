/*
 * A login fragment that collects a username and password and reports each user action to the
 * listener registered for it, passing the current text of both fields. A caller drives it through
 * the view interface: startLoading, stopLoading, setValidInput and setForgotPasswordAvailable
 * change flags, and updateState copies those flags onto the widgets whenever a view exists. Calls
 * made before the view exists are kept in fields and applied in onViewStateRestored, with reset
 * deferred through the reset flag. A ValidateInput listener must be registered before any text
 * changes, because the text listener calls it unchecked.
 */
package com.telvofen.common.login.Fragment

import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.telvofen.common.login.Common.EditTextWithDisabledAutofill
import com.telvofen.common.login.Common.TextChangedListener
import com.telvofen.common.login.R
import com.telvofen.common.login.Utils.ThemedInflater
import java.util.EnumMap

class CredentialsFragment : BaseFragment(), ICredentialsView {

    /**
     * Holds one listener per action; setting a listener for the same action again replaces the
     * previous one.
     */
    private val listeners = EnumMap<ICredentialsView.Action, ICredentialsView.ActionListener>(ICredentialsView.Action::class.java)

    /**
     * Kept so that a reset requested before the view exists can be replayed later with the same
     * username.
     */
    private var username:String? = null
    private var themeId:Int? = null
    /**
     * DISABLED while loading and after a reset. It disables both fields, forgot-password and
     * sign-in, and shows the spinner.
     */
    private var state:FragmentState = FragmentState.ENABLED
    private var isValid= false
    private var supportsForgotPassword= false
    private var reset = false
    /**
     * -1 means no custom logo, so onViewCreated leaves the layout's image in place.
     */
    private var logoId = -1

    override fun setListener( action:ICredentialsView.Action, listener:ICredentialsView.ActionListener) {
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

    /**
     * True between startLoading and stopLoading, and also after a reset until stopLoading is
     * called.
     */
    override fun loading(): Boolean = (state == FragmentState.DISABLED)

    override fun setValidInput(isValid:Boolean) {
        this.isValid = isValid
        updateState()
    }

    override fun setForgotPasswordAvailable(available:Boolean) {
        this.supportsForgotPassword = available
        updateState()
    }

    override fun reset(username:String?) {
        this.username = username

        // With a view, this restores the username, clears the password and leaves the screen
        // disabled with sign-in off until stopLoading re-enables it. Without a view, only the flag
        // is set, and onViewStateRestored replays the reset.
        if(view != null) {
            state = FragmentState.DISABLED
            isValid = false
            supportsForgotPassword = false

            // setText fires the text-change listeners, so the ValidateInput listener runs here as
            // well.
            view!!.findViewById<EditTextWithDisabledAutofill>(R.id.usernameEditor).setText(username)
            view!!.findViewById<EditTextWithDisabledAutofill>(R.id.passwordEditor).setText("")
            updateState()
            // Cleared so that onViewStateRestored does not run the reset a second time.
            reset = false

        } else {
            reset = true
        }
    }

    /**
     * The id is only stored and is applied in onViewCreated, so a call made after the view exists
     * has no effect until the view is recreated.
     */
    override fun setCustomLogo(logoId:Int){
        this.logoId = logoId
    }

    /**
     * Must be called before onCreateView, because the id is read only when inflating.
     */
    fun setTheme(themeId: Int) {
        this.themeId = themeId
    }

    override fun onCreateView(inflater:LayoutInflater, group:ViewGroup?, bundle:Bundle?): View? {
        return ThemedInflater(inflater,themeId).inflate(R.layout.fragment_credentials)
    }

    override fun onViewCreated(view:View, bundle:Bundle?) {
        val usernameField = view.findViewById<EditTextWithDisabledAutofill>(R.id.usernameEditor)
        // The visible-password variation combined with NO_SUGGESTIONS keeps the text in plain form
        // and asks the keyboard not to offer suggestions.
        usernameField.inputType = (
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)

        configureTextChangeListener(usernameField)

        val passwordField = view.findViewById<EditTextWithDisabledAutofill>(R.id.passwordEditor)
        // Fixes the typeface to sans-serif, whatever the layout or input type would select.
        passwordField.typeface = Typeface.SANS_SERIF
        configureTextChangeListener(passwordField)
        // Only the password field submits from the keyboard.
        configureSubmitListener(passwordField)

        val forgotButton = view.findViewById<TextView>(R.id.forgotPassword)
        configureClickListener(forgotButton, ICredentialsView.Action.ForgotPassword)

        val signInButton = view.findViewById<Button>(R.id.signInButton)
        configureClickListener(signInButton, ICredentialsView.Action.SignIn)

        val backButton = view.findViewById<ImageView>(R.id.backButton)
        // Handled inline rather than through configureClickListener; it reads the fields from the
        // onViewCreated parameter instead of the fragment's view property.
        backButton.setOnClickListener( object: View.OnClickListener{
            override fun onClick(v:View) {
                listeners[ICredentialsView.Action.Back]?.let {
                    it.triggered(
                            view.findViewById<EditTextWithDisabledAutofill>(R.id.usernameEditor).text.toString(),
                            view.findViewById<EditTextWithDisabledAutofill>(R.id.passwordEditor).text.toString()
                    )
                }
            }
        })

        if(logoId != -1)
            view.findViewById<ImageView>(R.id.logo).setImageResource(logoId)
    }

    /**
     * Runs after onViewCreated, so every widget exists. It applies state changed before the view
     * existed: the pending reset if one is set, otherwise the current flags.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        if(reset){
            reset(username)
        }else {
            updateState()
        }
    }

    private fun configureSubmitListener(editText: EditText) {
        editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Submission is allowed only when sign-in is enabled, so loading or invalid input
                // blocks the keyboard path just as it blocks the button.
                val signInButton = view!!.findViewById(R.id.signInButton) as Button
                // Matches a hardware Enter key or the IME Done action. The event may be null for
                // soft-keyboard actions, hence the safe call.
                if (signInButton.isEnabled && (event?.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE)) {
                    listeners[ICredentialsView.Action.SignIn]?.let {
                        it.triggered(
                                view!!.findViewById<EditTextWithDisabledAutofill>(R.id.usernameEditor).text.toString(),
                                view!!.findViewById<EditTextWithDisabledAutofill>(R.id.passwordEditor).text.toString()
                        )
                    }
                    // Returning true marks the action as handled even when no SignIn listener is
                    // set; returning false below lets the system handle it.
                    return true
                }
                return false
            }
        })
    }

    private fun configureClickListener(v:View, action: ICredentialsView.Action) {
        v.setOnClickListener( object: View.OnClickListener {
            override fun onClick(v:View) {
                // An action with no registered listener does nothing.
                listeners[action]?.let {
                    it.triggered(
                            view!!.findViewById<EditTextWithDisabledAutofill>(R.id.usernameEditor).text.toString(),
                            view!!.findViewById<EditTextWithDisabledAutofill>(R.id.passwordEditor).text.toString()
                    )
                }
            }
        })
    }

    private fun configureTextChangeListener(editText: EditText){
        editText.addTextChangedListener( object:TextChangedListener() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The !! throws if no ValidateInput listener is registered when text changes,
                // including the setText calls in reset.
                listeners[ICredentialsView.Action.ValidateInput]!!.triggered(
                        view!!.findViewById<EditTextWithDisabledAutofill>(R.id.usernameEditor).text.toString(),
                        view!!.findViewById<EditTextWithDisabledAutofill>(R.id.passwordEditor).text.toString()
                )
            }
        })
    }

    /**
     * Does nothing without a view; the flags persist and onViewStateRestored reapplies them.
     * Example: while loading with isValid true, sign-in is disabled and the spinner is visible;
     * after stopLoading, sign-in becomes enabled and the spinner is hidden.
     */
    private fun updateState(){
        if(view != null) {
            val enabled = state == FragmentState.ENABLED
            view!!.findViewById<EditTextWithDisabledAutofill>(R.id.usernameEditor).isEnabled = enabled
            view!!.findViewById<EditTextWithDisabledAutofill>(R.id.passwordEditor).isEnabled = enabled
            view!!.findViewById<Button>(R.id.signInButton).isEnabled = enabled && isValid
            // Visibility follows availability alone, while the enabled state below follows
            // loading.
            view!!.findViewById<TextView>(R.id.forgotPassword).visibility = if (supportsForgotPassword) View.VISIBLE else View.GONE
            view!!.findViewById<TextView>(R.id.forgotPassword).isEnabled = enabled
            view!!.findViewById<ProgressBar>(R.id.activityIndicator).visibility = if (enabled) View.GONE else View.VISIBLE
        }
    }
}
