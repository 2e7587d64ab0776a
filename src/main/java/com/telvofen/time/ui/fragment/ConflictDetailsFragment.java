/*
 * Shows the server's conflicting copy of an entry next to the locally edited entry and lets the
 * user keep one of them. onCreate reads both entries from the arguments and refreshes their
 * validations. onCreateView then builds the comparison rows from both entries and decides whether
 * the local choice is allowed. Each button applies its version through the entry service, closes
 * the screen with back navigation and schedules a one-time sync. onCreateView depends on the
 * entries that onCreate sets, so without arguments they stay null.
 */
package com.telvofen.time.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telvofen.time.R;
import com.telvofen.time.core.model.entity.ConflictedEntry;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.synchronization.SyncWorkerScheduler;
import com.telvofen.time.ui.model.NameDisplay;
import com.telvofen.time.ui.view.ConflictsView;

import java.util.List;

/**
 * Conflict details fragment is responsible for displaying conflicted values with their original entries.
 * To show details - give {@link ConflictedEntry} object with server values and {@link Entry} object - local values that was edited.<br>
 * The user chooses either the local or the server version; the chosen version is applied, the screen is closed
 * and a one-time synchronization is scheduled.
 */
public class ConflictDetailsFragment extends BaseFragment {
    public static final String TAG = ConflictDetailsFragment.class.getName();

    /**
     * Keys for the server-side ConflictedEntry and the local Entry; ConflictsListFragment sends
     * both as Intent extras under these keys.
     */
    public static final String ARG_SERVER_ENTRY = "serverEntry";
    public static final String ARG_LOCAL_ENTRY = "localEntry";

    private ConflictedEntry serverEntry;
    private Entry localEntry;
    /**
     * Starts true and is set to false once either button resolves the conflict, or when instance
     * state is saved.
     */
    private boolean isCancelled = true;

    private Button btnSaveLocal;
    private Button btnUseServer;

    private PreferencesManager preferencesManager;
    private ServerCapabilitiesProvider serverCapabilitiesProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The capabilities provider reads from these preferences; its single-interval flag is used
        // both to build rows and to apply the local version.
        preferencesManager = new PreferencesManager(getActivity());
        serverCapabilitiesProvider = new ServerCapabilitiesDataProvider(preferencesManager);

        if (getArguments() != null) {
            serverEntry = (ConflictedEntry) getArguments().getSerializable(ARG_SERVER_ENTRY);
            localEntry = (Entry) getArguments().getSerializable(ARG_LOCAL_ENTRY);
            // Both entries get their validations refreshed here, before onCreateView compares
            // them.
            ServiceManager.getEntryService().refreshEntryValidations(serverEntry);
            ServiceManager.getEntryService().refreshEntryValidations(localEntry);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conflict_details, container, false);

        btnSaveLocal = (Button) view.findViewById(R.id.btnUseLocal);
        btnSaveLocal.setText(TranslationService.getTranslation(Translations.BTN_USE_CONFLICT_LOCAL_ENTRY_CAPTION));
        btnUseServer = (Button) view.findViewById(R.id.btnUseServer);
        btnUseServer.setText(TranslationService.getTranslation(Translations.BTN_USE_CONFLICT_SERVER_ENTRY_CAPTION));

        initListeners();

        final boolean isSingleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
        // The comparison takes the user's name display setting (queried with NameDisplay.NAME_ID's
        // id) and the interval mode, and the resulting rows go straight into the ConflictsView
        // adapter.
        List<ConflictedEntry.ConflictRow> rows = ServiceManager.getEntryService().getConflictsFor(serverEntry, localEntry
                , preferencesManager.getNameDisplayId(NameDisplay.NAME_ID.getId()), isSingleInterval);

        ConflictsView cv = (ConflictsView) view.findViewById(R.id.conflicted_entries_details_lv);
        cv.getAdapter().setData(rows);

        // Runs after the listeners are attached; it can only disable the local button, and the
        // server button always stays usable.
        activateButtons();
        return view;
    }

    /**
     * The local version is blocked when the server entry is converted, or when it is released and
     * either unreleasing is disabled or deleting released entries is forbidden. Each check returns
     * at its first match. For example, a released entry with unreleasing allowed but deletion of
     * released entries forbidden fails the second check and is disabled by the third.
     */
    private void activateButtons() {
        if (serverEntry.isConverted()) {
            btnSaveLocal.setEnabled(false);
            return;
        }

        if (SettingsService.isUnreleaseDisabled() && serverEntry.isReleased()) {
            btnSaveLocal.setEnabled(false);
            return;
        }

        if (SettingsService.deleteReleasedEntriesForbidden() && serverEntry.isReleased()) {
            btnSaveLocal.setEnabled(false);
            return;
        }

        if (SettingsService.deleteConvertedEntriesForbidden() && serverEntry.isConverted()) {
            btnSaveLocal.setEnabled(false);
        }
    }

    private void initListeners() {
        btnSaveLocal.setOnClickListener(v -> {
            isCancelled = false;

            final boolean isSingleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
            ServiceManager.getEntryService().applyLocalVersion(serverEntry, isSingleInterval);

            // The screen is closed first and the sync is scheduled afterwards; the server button
            // follows the same order.
            requireActivity().onBackPressed();
            SyncWorkerScheduler.INSTANCE.scheduleOneTimeSync(requireActivity(), preferencesManager);
        });

        btnUseServer.setOnClickListener(v -> {
            isCancelled = false;

            ServiceManager.getEntryService().applyServerVersion(serverEntry);

            requireActivity().onBackPressed();
            SyncWorkerScheduler.INSTANCE.scheduleOneTimeSync(requireActivity(), preferencesManager);
        });
    }

    @Override
    protected boolean hasOptionMenu() {
        return false;
    }

    @Override
    public String getTitle() {
        return TranslationService.getTranslation(Translations.RESOLVE_CONFLICT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving state also counts as not cancelled.
        isCancelled = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
