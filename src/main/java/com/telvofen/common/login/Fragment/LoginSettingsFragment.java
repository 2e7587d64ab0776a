/*
 * Lets the user enter a server URL and, where the layout shows it, a database alias, and checks
 * the URL before it can be saved. Each edit restarts a one-second timer. When the timer runs,
 * mFilterTask sends a "validate_service" bundle through resultCallback. The reply comes back
 * through onDataReceived, which passes the status to changeStatus, and only a SUCCESS status
 * enables the save item. Saving sends an Environment under the current action. Theme, application
 * name, version and callback must be set before onCreateView, because the view setup reads them. A
 * "settings" bundle supplies initial field values, which onViewStateRestored applies once.
 */
package com.telvofen.common.login.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.telvofen.common.login.Common.AfterTextChangedListener;
import com.telvofen.common.login.Entities.AuthenticationType;
import com.telvofen.common.login.Entities.Environment;
import com.telvofen.common.login.Entities.ServerValidationResult;
import com.telvofen.common.login.R;
import com.telvofen.common.login.ResultBundle.BundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IDataReceiver;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.ResultBundle.IResultProvider;
import com.telvofen.common.login.Utils.ResourceUtils;
import com.telvofen.common.login.Utils.TextUtils;
import com.telvofen.common.login.Utils.ThemedInflater;

public class LoginSettingsFragment extends BaseFragment implements IResultProvider, IDataReceiver {

    /**
     * Receives every outgoing bundle: validation requests, saved environments, move-back and
     * event-log requests.
     */
    private IBundleResultCallback resultCallback;

    private EditText urlEditText;
    private TextInputLayout dbAliasEditText;
    /**
     * Read once from the layout's initial visibility; reset and onDataReceived use it so the alias
     * field can only appear if the layout showed it to begin with.
     */
    private boolean isDbAliasEnabled;
    /**
     * Updated from the "single-database" entry of every incoming bundle; when true, the save
     * handler sends a null db_alias.
     */
    private boolean isSingleDatabase;
    private TextView validationStatus;
    private ImageView statusIcon;

    /**
     * Pending values from a "settings" bundle; onViewStateRestored applies each one once and then
     * sets it to "" so a later restore does not overwrite the user's edits.
     */
    private String serverUrlInitialValue;
    private String databaseAliasInitialValue;

    private View activityIndicator;
    private MenuItem saveMenuItem;

    /**
     * Action tag put on the save bundle; it falls back to "next" after a "finish" save, after
     * back, and when a "settings" bundle gives none.
     */
    private String action = "next";
    private String applicationName;
    private String applicationVersion;
    private Integer themeId;
    /**
     * Runs the debounced mFilterTask; every post and removal goes through this one instance, so a
     * removal cancels the earlier post.
     */
    private Handler mHandler = new Handler();
    /**
     * Wall-clock time in milliseconds of the latest URL edit, compared in mFilterTask to skip
     * stale runs.
     */
    private long mLastChanges;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        View view = new ThemedInflater(inflater, themeId).inflate(R.layout.fragment_login_settings);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.login_settings_fragment_menu);
        toolbar.getMenu().findItem(R.id.action_save);

        toolbar.setTitle(R.string.settings);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routed through onDataReceived rather than emitted directly, so the same rule
                // applies: back is ignored while the validation spinner is visible.
                onDataReceived(new BundleBuilder().withSuccess().withAction("back").build());
            }
        });

        TextView versionText = view.findViewById(R.id.txt_version);
        // applicationVersion is read only here, so setApplicationVersion has to be called before
        // the view is created.
        versionText.setText(getResources().getText(R.string.version) + " " + this.applicationVersion);

        this.saveMenuItem = toolbar.getMenu().findItem(R.id.action_save);
        this.saveMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Identity check against the stored item; any other item returns false and is left
                // to other handlers.
                if (saveMenuItem == item) {
                    // Builds a basic-auth environment with an empty name and email login off, from
                    // whatever the fields hold at click time.
                    Environment env = new Environment();
                    env.name =  "";
                    env.applicationName = applicationName;
                    env.auth_type = AuthenticationType.basicauth;
                    env.email_login = false;
                    env.server_url = urlEditText.getText().toString();
                    // A single-database server sends no alias at all, even if the hidden field
                    // still has text in it.
                    env.db_alias = isSingleDatabase ? null : dbAliasEditText.getEditText().getText().toString();

                    BundleBuilder builder = new BundleBuilder().withSuccess().withAction(action).withValue(env);
                    builder.with("manual-server-config", true).emit(resultCallback);

                    // On a "finish" save the fragment removes itself from the back stack, and the
                    // action returns to "next" so the next use starts as a normal step.
                    if ("finish".equals(action)) {
                        getFragmentManager().popBackStack();
                        action = "next";
                    }

                    return true;
                }

                return false;
            }
        });

        this.urlEditText = view.findViewById(R.id.server_url_edit_text);
        this.urlEditText.addTextChangedListener(new AfterTextChangedListener() {

            @Override
            public void afterTextChanged(Editable editable) {
                // Debounce: each keystroke records its time, cancels the pending task and posts it
                // again 1000 ms later; edits at 0, 400 and 800 ms leave a single run at about 1800
                // ms.
                mLastChanges = System.currentTimeMillis();

                mHandler.removeCallbacks(mFilterTask);
                mHandler.postDelayed(mFilterTask, 1000);

                // Save is disabled at once because the text no longer matches the URL that was
                // last validated.
                saveMenuItem.setEnabled(false);
                saveMenuItem.getIcon().setAlpha(100);
            }
        });

        this.validationStatus = view.findViewById(R.id.txt_status);
        this.statusIcon = view.findViewById(R.id.status_img);
        this.dbAliasEditText = view.findViewById(R.id.server_db_alias_text);
        this.isDbAliasEnabled = this.dbAliasEditText.getVisibility() == View.VISIBLE;
        this.activityIndicator = view.findViewById(R.id.activity_indicator);
        activityIndicator.setVisibility(View.GONE);

        TextView eventLogTextView = view.findViewById(R.id.eventLog);
        eventLogTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BundleBuilder().withAction("event_logs").emit(resultCallback);
            }
        });

        // Starts with the status hidden and save disabled; it must come after statusIcon,
        // validationStatus, activityIndicator and saveMenuItem are assigned, because changeStatus
        // uses all of them.
        changeStatus(ServerValidationResult.Result.UNKNOWN, null);

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Runs after onCreateView, so the fields exist; setting the URL fires the text watcher, so
        // a restored URL is validated about a second later.
        if (TextUtils.isNotEmpty(this.serverUrlInitialValue)) {
            urlEditText.setText(this.serverUrlInitialValue);
            this.serverUrlInitialValue = "";
        }

        if (TextUtils.isNotEmpty(this.databaseAliasInitialValue)) {
            dbAliasEditText.getEditText().setText(this.databaseAliasInitialValue);
            this.databaseAliasInitialValue = "";
        }
    }

    @Override
    public void setResultCallback(IBundleResultCallback callback) {
        this.resultCallback = callback;
    }

    public void setTheme(int themeId) {
        this.themeId = themeId;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    /**
     * Acts only if at least 1000 ms have passed since the last edit. A non-empty URL shows the
     * spinner and requests validation. An empty URL goes back to the UNKNOWN state without sending
     * a request.
     */
    private Runnable mFilterTask = new Runnable() {
        @Override
        public void run() {
            if ((System.currentTimeMillis() - mLastChanges) >= 1000) {
                if (saveMenuItem != null) {
                    saveMenuItem.setEnabled(false);
                    saveMenuItem.getIcon().setAlpha(100);
                }

                if(!urlEditText.getText().toString().isEmpty()) {
                    activityIndicator.setVisibility(View.VISIBLE);

                    BundleBuilder builder = new BundleBuilder().withSuccess()
                        .withAction("validate_service")
                        .withValue(urlEditText.getText().toString());
                    // The spinner shown above stays up until a reply reaches changeStatus, which
                    // hides it 700 ms later.
                    builder.emit(resultCallback);
                } else {
                    changeStatus(ServerValidationResult.Result.UNKNOWN, null);
                }
            }
        }
    };

    @Override
    public void onDataReceived(IResultBundle data) {
        // A "settings" bundle carries save-action, server-url and database-alias; a missing or
        // empty save-action becomes "next".
        if ("settings".equals(data.getString("action"))) {
            this.action = data.getString("save-action");
            if (this.action == null || this.action.isEmpty()) {
                this.action = "next";
            }

            this.serverUrlInitialValue = data.getString("server-url");
            this.databaseAliasInitialValue = data.getString("database-alias");
        }

        // Back is ignored while a validation is in flight (spinner visible); otherwise it emits
        // move-back, restores the default action and clears the form.
        if ("back".equals(data.getString("action"))
                && activityIndicator.getVisibility() != View.VISIBLE) {

            new BundleBuilder().withSuccess().withAction("move-back").emit(resultCallback);
            this.action = "next";
            this.reset();
        }

        // Any incoming bundle may carry a validation result under "value"; isSingleDatabase is
        // updated from every bundle, whether or not a result is present.
        ServerValidationResult result = (ServerValidationResult) data.get("value");
        this.isSingleDatabase = data.getBoolean("single-database");

        if (result != null && this.getView() != null) {
            // The alias field is shown only when the server is not single-database and the layout
            // originally showed the field.
            this.dbAliasEditText.setVisibility(!this.isSingleDatabase && this.isDbAliasEnabled
                    ? View.VISIBLE
                    : View.GONE);

            changeStatus(result.status, result.message);
        }
    }

    /**
     * Clearing the URL fires the text watcher, so about a second later mFilterTask takes its
     * empty-URL branch and sets UNKNOWN again.
     */
    private void reset() {
        this.urlEditText.setText("");
        this.dbAliasEditText.getEditText().setText("");
        this.changeStatus(ServerValidationResult.Result.UNKNOWN, "");
        this.dbAliasEditText.setVisibility(this.isDbAliasEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Always schedules the spinner to be hidden 700 ms later on a new Handler. UNKNOWN hides the
     * status views and disables save. Only SUCCESS enables save; warning results change the text
     * and colours but leave save in whatever state it already had.
     */
    private void changeStatus(ServerValidationResult.Result result, String message) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activityIndicator.setVisibility(View.GONE);
            }
        }, 700);

        if (result == ServerValidationResult.Result.UNKNOWN) {
            this.statusIcon.setVisibility(View.GONE);
            this.validationStatus.setVisibility(View.GONE);
            this.saveMenuItem.setEnabled(false);
            this.saveMenuItem.getIcon().setAlpha(100);
        } else {
            this.statusIcon.setVisibility(View.VISIBLE);
            this.validationStatus.setVisibility(View.VISIBLE);
        }

        if (result == ServerValidationResult.Result.SUCCESS) {
            // A message equal to "" (ignoring case) gives the fixed text "Connected"; otherwise
            // the server-version label is followed by the message, so "5.2" shows as the label, a
            // space and 5.2.
            this.validationStatus.setText(
                    TextUtils.isEqualCaseInsensitive(message, "")
                            ? "Connected"
                            : getResources().getString(R.string.server_version) + " " + message
            );

            this.statusIcon.setImageResource(R.drawable.ic_ready);
            this.validationStatus.setTextColor(
                    ContextCompat.getColor(getContext(), R.color.valid_text_color));
            this.saveMenuItem.setEnabled(true);
            this.saveMenuItem.getIcon().setAlpha(255);
        } else if (result == ServerValidationResult.Result.ERROR) {
            this.validationStatus.setText(R.string.can_t_connect_to_the_server);
            setWarningColors();
        } else if (result == ServerValidationResult.Result.URL_IS_NOT_VALID) {
            // This text is resolved from a theme attribute using themeId, so a host theme supplies
            // the wording.
            this.validationStatus.setText(
                    ResourceUtils.getAttrStringValue(getContext(), themeId,
                            R.attr.common_login_string_url_is_not_valid));
            setWarningColors();
        } else if (result == ServerValidationResult.Result.NETWORK_IS_CURRENTLY_UNAVAILABLE) {
            this.validationStatus.setText(R.string.network_error);
            setWarningColors();
        } else if (result == ServerValidationResult.Result.SERVER_IS_NOT_SUPPORTED) {
            this.validationStatus.setText(
                    ResourceUtils.getAttrStringValue(getContext(), themeId,
                            R.attr.common_login_string_server_is_not_supported));
            setWarningColors();
        } else if (result == ServerValidationResult.Result.CANT_CONNECT_TO_SERVER){
            this.validationStatus.setText(R.string.can_t_connect_to_the_server);
            setWarningColors();
        }
    }

    /**
     * Shared by every failure branch: warning icon and warning text colour.
     */
    private void setWarningColors() {
        this.statusIcon.setImageResource(R.drawable.ic_warning);
        this.validationStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.warning_text_color));
    }
}
