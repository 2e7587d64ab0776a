/*
 * Lets the user pick one environment of a domain before signing in. It then emits a success bundle
 * to the result callback with the chosen environment, the action derived from its auth type and
 * the user's email. onDataReceived must run before the view is built: it fills the parallel name
 * and environment lists from a "PluralEnvironments" bundle and preselects any cached environment.
 * When exactly one environment is present, onCreateView skips the screen and emits that choice at
 * once.
 */
package com.telvofen.common.login.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.telvofen.common.login.Entities.Application;
import com.telvofen.common.login.Entities.Environment;
import com.telvofen.common.login.Entities.TelvofenDomain;
import com.telvofen.common.login.Fragment.Adapters.SelectEnvironmentAdapter;
import com.telvofen.common.login.R;
import com.telvofen.common.login.ResultBundle.BundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IDataReceiver;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.ResultBundle.IResultProvider;
import com.telvofen.common.login.Utils.AuthUtils;
import com.telvofen.common.login.Utils.ThemedInflater;

import java.util.ArrayList;
import java.util.List;

public class SelectEnvironmentFragment extends BaseFragment implements IResultProvider, IDataReceiver {

    /**
     * Parallel to environments: the adapter shows these names, so a list position indexes both
     * lists alike.
     */
    private List<String> environmentsNames = new ArrayList<>();
    private List<Environment> environments = new ArrayList<>();
    private Integer themeId;
    private IBundleResultCallback resultCallback;
    /**
     * -1 means nothing is selected; otherwise an index into environments, kept on the fragment so
     * a rebuilt view restores the check mark and the Go button state.
     */
    private int selectedListItem = -1;
    /**
     * Last bundle received; every emitted result is built with basedOn from it.
     */
    private IResultBundle resultBundle;
    private String email;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only one environment: skip the selection screen and continue with it
        if (environmentsNames.size() == 1) {
            // Removes this fragment before emitting; returning null means no view is shown for it.
            this.requireFragmentManager().popBackStack();
            BundleBuilder bundleBuilder = new BundleBuilder();
            bundleBuilder.withSuccess();
            bundleBuilder.withAction(AuthUtils.authTypeToAction(environments.get(0).auth_type));
            bundleBuilder.basedOn(resultBundle);
            bundleBuilder.with("environment", environments.get(0));
            bundleBuilder.with("user-email", email);
            bundleBuilder.emit(resultCallback);
            return null;
        }
        ThemedInflater themedInflater = new ThemedInflater(inflater, themeId);
        View view = themedInflater.inflate(R.layout.fragment_select_eviropment);
        Button goButton = view.findViewById(R.id.goButton);
        // Enabled at once when a cached environment was matched or a row was picked before the
        // view was rebuilt.
        goButton.setEnabled(selectedListItem != -1);

        ListView listView = view.findViewById(R.id.environment_list);
        ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.empty_footer, listView, false);
        listView.addFooterView(footer);
        SelectEnvironmentAdapter adapter = new SelectEnvironmentAdapter(this.getContext(), environmentsNames);
        listView.setAdapter(adapter);
        // A click on the footer row falls past the last environment and is ignored.
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            if (position >= environments.size())
                return;
            selectedListItem = position;
            goButton.setEnabled(true);
        });
        if (selectedListItem != -1) {
            // For example, with three environments and the cached one third in order,
            // selectedListItem is 2 and the third row starts checked.
            listView.setItemChecked(selectedListItem, true);
        }
        ImageView backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener(v -> {
            BundleBuilder builder = new BundleBuilder();
            builder.withSuccess();
            builder.withAction("back");
            // The back arrow goes through onDataReceived with a "back" action, which pops this
            // fragment.
            onDataReceived(builder.build());
        });

        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards the case where no row has been picked; the button is disabled then, but
                // the check keeps get(-1) from running.
                if (selectedListItem == -1)
                    return;
                Environment environment = environments.get(selectedListItem);
                String action = AuthUtils.authTypeToAction(environment.auth_type);
                BundleBuilder builder = new BundleBuilder();
                builder.basedOn(resultBundle);
                builder.withSuccess();
                builder.withAction(action);
                builder.with("environment", environment);
                builder.with("user-email", email);
                builder.emit(resultCallback);
            }
        });
        return view;
    }

    @Override
    public void setResultCallback(IBundleResultCallback callback) {
        this.resultCallback = callback;
    }

    public void setTheme(int theme) {
        this.themeId = theme;
    }

    @Override
    public void onDataReceived(IResultBundle result) {
        this.resultBundle = result;

        // Read for every bundle but used only in the plural case, to match a cached environment by
        // name.
        String environmentName = result.getString("cached-environment");
        if ("PluralEnvironments".equals(result.getString("action"))) {
            email = result.getString("user-email");
            TelvofenDomain domain = (TelvofenDomain) result.get("domain");
            // A bundle without a domain leaves the previous lists and selection untouched.
            if (domain != null) {
                // Clearing before rebuilding keeps a repeated bundle from duplicating rows and
                // drops a selection from an earlier domain.
                environmentsNames.clear();
                environments.clear();
                selectedListItem = -1;
                for (Application app : domain.applications) {
                    for (Environment environment : app.environments) {
                        // Records the index this environment is about to take; if several names
                        // match, the last one wins. For example, environments A, B, C with cached
                        // B give selectedListItem 1.
                        if (environment.name.equals(environmentName))
                            selectedListItem = environments.size();
                        environments.add(environment);
                        environmentsNames.add(environment.name);
                    }
                }
            }
        }
        // Checked separately, so a "back" bundle replaces resultBundle and then pops this
        // fragment.
        if ("back".equals(result.getString("action"))) {
            this.requireFragmentManager().popBackStack();
        }
    }
}
