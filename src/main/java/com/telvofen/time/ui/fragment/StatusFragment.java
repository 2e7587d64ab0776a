/*
 * Builds a read-only status screen that shows record counts, database size, synchronization
 * details and the device locale. onCreateView inflates the layout, binds each row to a field and
 * sets its translated caption. It also fills the values it can read at once: database size, last
 * sync time, poll interval and locale. The record counts arrive asynchronously: onResume restarts
 * a StatusLoader, and onLoadFinished copies its counts into the rows bound earlier. onStop
 * destroys the loader, so the row fields must be bound before any load can finish.
 */
package com.telvofen.time.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.telvofen.time.R;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.loader.LoaderIDs;
import com.telvofen.time.loader.StatusLoader;
import com.telvofen.time.ui.view.SectionHeader;
import com.telvofen.time.ui.view.preferences.PreferenceString;
import com.telvofen.time.utils.DatabaseHelperProxy;

import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Serves as its own loader callback, so every load result lands directly on this fragment's row
 * fields.
 */
public class StatusFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<StatusLoader.StatusData> {

	private PreferenceString proposedEntries;
	private PreferenceString entries;
	private PreferenceString capturedTimes;
	private PreferenceString clients;
	private PreferenceString matters;

	private SectionHeader databaseInformation;
	private PreferenceString databaseSize;
	private PreferenceString pollSeconds;
	private PreferenceString lastSync;
	private SectionHeader synchronizationInformation;

	private PreferenceString entryTemplates;
	private PreferenceString pendingEntries;
	private PreferenceString userFields;
	private PreferenceString locale;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// Preferences supply the last sync date and the captured-time flag used further down.
		PreferencesManager sp = new PreferencesManager(getActivity());
		final View view = inflater.inflate(R.layout.fragment_status, container, false);

		databaseInformation = (SectionHeader) view
				.findViewById(R.id.database_information);
		databaseInformation.setText(TranslationService
				.getTranslation(Translations.STATUS_DATABASE_INFORMATION));

		entries = (PreferenceString) view.findViewById(R.id.entries_count);
		entries.setCaption(TranslationService
				.getTranslation(Translations.STATUS_ENTRIES));
		// Every row on this screen is display-only, so each one is made non-clickable after its
		// caption is set.
		entries.setClickable(false);

		entryTemplates = (PreferenceString) view
				.findViewById(R.id.entry_templates_count);
		entryTemplates.setCaption(TranslationService
				.getTranslation(Translations.STATUS_ENTRY_TEMPLATES));
		entryTemplates.setClickable(false);

		proposedEntries = (PreferenceString) view
				.findViewById(R.id.proposed_entries_count);
		proposedEntries.setCaption(TranslationService
				.getTranslation(Translations.STATUS_PROPOSED_ENTRIES));
		proposedEntries.setClickable(false);

		capturedTimes = (PreferenceString) view
				.findViewById(R.id.captured_times_count);
		capturedTimes.setCaption(TranslationService
				.getTranslation(Translations.STATUS_CAPTURED_TIMES));
		capturedTimes.setClickable(false);

		clients = (PreferenceString) view.findViewById(R.id.clients_count);
		clients.setCaption(TranslationService
				.getTranslation(Translations.STATUS_CLIENTS));
		clients.setClickable(false);

		matters = (PreferenceString) view.findViewById(R.id.matters_count);
		matters.setCaption(TranslationService
				.getTranslation(Translations.STATUS_MATTERS));
		matters.setClickable(false);

		userFields = (PreferenceString) view
				.findViewById(R.id.user_fields_count);
		userFields.setCaption(TranslationService
				.getTranslation(Translations.STATUS_USER_FIELDS));
		userFields.setClickable(false);

		databaseSize = (PreferenceString) view.findViewById(R.id.database_size);
		databaseSize.setCaption(TranslationService.getTranslation(Translations.STATUS_DATABASE_SIZE));
		databaseSize.setClickable(false);
		// The raw size is divided by 1000.0 and shown with two decimals beside the translated KB
		// label, so 153600 becomes "153.60"; String.format uses the default locale, so the decimal
		// separator follows the device.
		double size = DatabaseHelperProxy.Companion.getDatabaseSize(getActivity()) / 1000.0;
		databaseSize.setValue(String.format("%.2f", size) +
				" " + TranslationService.getTranslation(Translations.STATUS_KB));

		synchronizationInformation = (SectionHeader) view
				.findViewById(R.id.synchronization_information);
		synchronizationInformation.setText(TranslationService
				.getTranslation(Translations.STATUS_SYNC_INFORMATION));

		lastSync = (PreferenceString) view
				.findViewById(R.id.last_synchronization);
		lastSync.setCaption(TranslationService
				.getTranslation(Translations.STATUS_LAST_SYNC_TIME));
		// Unlike the counts, the last sync time comes from preferences rather than the loader, so
		// it is fixed when the view is created and is not refreshed on resume.
		lastSync.setValue(DateUtils.getDateTimeInLocalFormat(new DateTime(sp
				.getLastSyncDate())));
		lastSync.setClickable(false);

		pollSeconds = (PreferenceString) view.findViewById(R.id.poll_seconds);
		// The caption appends the translated seconds label in parentheses, which tells the reader
		// the unit of the bare number set as the value.
		pollSeconds.setCaption(TranslationService
				.getTranslation(Translations.STATUS_SYNC_INTERVAL)
				+ " ("
				+ TranslationService.getTranslation(Translations.UPDATED_SECONDS)
				+ ")");
		pollSeconds.setValue(String.valueOf(SettingsService.getPollSeconds()));
		pollSeconds.setClickable(false);

		pendingEntries = (PreferenceString) view
				.findViewById(R.id.pending_entries_count);
		pendingEntries.setCaption(TranslationService
				.getTranslation(Translations.STATUS_PENDING_ENTRIES));
		pendingEntries.setClickable(false);

		locale = (PreferenceString) view.findViewById(R.id.locale);
		locale.setCaption(TranslationService
				.getTranslation(Translations.STATUS_LOCALE_IDENTIFIER));
		locale.setClickable(false);
		locale.setValue(Locale.getDefault().toString());

		// The proposed-entries and captured-times rows are shown or hidden together with their
		// separators, so no stray divider lines are left when time capture is off.
		if (SettingsService.enableTimeCapture(sp.showCapturedTime())) {
			proposedEntries.setVisibility(View.VISIBLE);
			capturedTimes.setVisibility(View.VISIBLE);
			view.findViewById(R.id.proposed_entries_count_separator).setVisibility(View.VISIBLE);
			view.findViewById(R.id.captured_times_count_separator).setVisibility(View.VISIBLE);
		} else {
			proposedEntries.setVisibility(View.GONE);
			capturedTimes.setVisibility(View.GONE);
			view.findViewById(R.id.proposed_entries_count_separator).setVisibility(View.GONE);
			view.findViewById(R.id.captured_times_count_separator).setVisibility(View.GONE);
		}

		// In clients-only mode the whole matter-count container is hidden; the matters field is
		// still filled by onLoadFinished.
		int visibility = View.VISIBLE;

		if(SettingsService.isEnableClientsOnly()) {
			visibility = View.GONE;
		}

		view.findViewById(R.id.lt_matter_count).setVisibility(visibility);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// restartLoader rather than initLoader discards any earlier result, so the counts are
		// queried again on every resume.
		getLoaderManager().restartLoader(LoaderIDs.STATUS_LOADER.ordinal(),
				null, this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Because the loader is destroyed here, the restart in onResume always goes through
		// onCreateLoader for a new StatusLoader.
		getLoaderManager().destroyLoader(LoaderIDs.STATUS_LOADER.ordinal());
	}

	@Override
	protected String getTitle() {
		return TranslationService.getTranslation(Translations.MENU_STATUS);
	}

	@Override
	public Loader<StatusLoader.StatusData> onCreateLoader(int id, Bundle bundle) {
		// The id and bundle are ignored because this fragment only ever starts the one status
		// loader.
		return new StatusLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<StatusLoader.StatusData> loader, StatusLoader.StatusData data) {
		// A null result leaves every count row with whatever value it already showed.
		if (data != null) {
			entries.setValue(String.valueOf(data.entries));
			entryTemplates.setValue(String.valueOf(data.entryTemplates));
			proposedEntries.setValue(String.valueOf(data.proposedEntries));
			capturedTimes.setValue(String.valueOf(data.capturedTimes));
			clients.setValue(String.valueOf(data.clients));
			matters.setValue(String.valueOf(data.matters));
			userFields.setValue(String.valueOf(data.userFields));
			pendingEntries.setValue(String.valueOf(data.pendingEntries));
		}
	}

	/**
	 * Nothing is cleared on reset, so the rows keep the last counts that were delivered.
	 */
	@Override
	public void onLoaderReset(Loader<StatusLoader.StatusData> loader) {
	}
}
