/*
 * Keeps a list of Setting objects in step with the adapter's rows, so a tapped row's position
 * picks its Setting. loadSettings refills both from SettingsService. A submitted edit is written
 * through the setting DAO, pushed into SettingsService's cache, and then the list is rebuilt.
 */
package com.telvofen.time.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telvofen.time.core.model.entity.Setting;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.dao.DatabaseHelper;
import com.telvofen.time.ui.dialog.lsupport.EditSettingDialog;
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment;
import com.telvofen.time.utils.ExceptionHandler;

import org.apache.log4j.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import static com.telvofen.time.core.translations.TranslationService.getTranslation;
import static com.telvofen.time.core.translations.Translations.CHANGE_SETTING;

/**
 * Hidden screen (seven taps in Settings) listing the server settings stored in the database as
 * "id = value"; tapping one edits its value in the database and in SettingsService's cache.
 */
public class DatabaseSettingsFragment extends BaseFragment {
    /**
     * Passed to ExceptionHandler when a database write fails.
     */
    private static final Logger LOG = Logger.getLogger(DatabaseSettingsFragment.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    /**
     * Element i here is the setting behind adapter row i, and onItemClick relies on that order.
     * Both must be refilled together, as loadSettings does.
     */
    private final List<Setting> settings = new ArrayList<Setting>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editSetting(settings.get(position));
            }
        });
        // Runs after the adapter is created, because loadSettings fills it.
        loadSettings();
        return listView;
    }

    @Override
    protected boolean hasOptionMenu() {
        return false;
    }

    private void loadSettings() {
        // Cleared first, so a reload after an edit does not append duplicate rows.
        settings.clear();
        settings.addAll(SettingsService.getAllSettings());
        adapter.clear();
        for (Setting setting : settings) {
            // A setting with identifier A and name B shows as "A = B".
            adapter.add(setting.getIdentifier() + " = " + setting.getName());
        }
    }

    private void editSetting(final Setting setting) {
        EditSettingDialog dialog = new EditSettingDialog();
        dialog.setTitle(getTranslation(CHANGE_SETTING));
        // The identifier serves as the field's hint, and the current name is the prefilled value.
        dialog.setHint(setting.getIdentifier());
        dialog.setValue(setting.getName());
        dialog.setFormSubmitListener(new LDialogFragment.DialogFormSubmitListener() {
            @Override
            public void onSubmit(String value) {
                // The Setting from the list is changed in place before the write. If the DAO
                // throws, the cache update is skipped, but the list is still reloaded.
                setting.setName(value);
                try {
                    DatabaseHelper.getHelper().getSettingDAO().createOrUpdate(setting);
                    // The cache is updated only after the database write has succeeded.
                    SettingsService.updateSettingsCache(setting);
                } catch (SQLException e) {
                    ExceptionHandler.handleException(LOG, e);
                }
                loadSettings();
            }

            @Override
            public void onSubmit(String a, String b) {
            }
        });
        dialog.show(getParentFragmentManager(), LDialogFragment.TAG.EDIT_SETTING_DIALOG.name());
    }
}
