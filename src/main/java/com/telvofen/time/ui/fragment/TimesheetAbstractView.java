/*
 * Base for timesheet tab fragments: it handles sync-complete and swipe events on the main thread,
 * routes toolbar actions, shows a filter indicator with a reset button, and opens the entry
 * details screen for a new entry, either blank or prefilled with recognized speech. Subclasses
 * supply the current period, today navigation and loader restart, and the new-entry methods use
 * that period to choose the work date. Voice input runs from startListening through the speech
 * activity and onActivityResult to openNewMemo. useEventBus returns true, which the @Subscribe
 * handlers need in order to receive events.
 */
package com.telvofen.time.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telvofen.time.R;
import com.telvofen.time.activity.SingleFragmentActivity;
import com.telvofen.time.core.model.DataFilter;
import com.telvofen.time.core.model.SyncResult;
import com.telvofen.time.core.model.entity.AbstractEntry;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.MappingUtils;
import com.telvofen.time.core.utils.SettingsUtils;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.synchronization.SyncWorkerScheduler;
import com.telvofen.time.ui.event.FilterUpdatedEvent;
import com.telvofen.time.ui.event.StatisticViewSwipeEvent;
import com.telvofen.time.ui.event.synchronization.SynchronizationCompleteEvent;
import com.telvofen.time.ui.fragment.base.SwipeRefreshableFragment;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.Days;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

/**
 * A base class for each timesheet tab fragment.
 *
 */
public abstract class TimesheetAbstractView extends SwipeRefreshableFragment {

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void on(SynchronizationCompleteEvent e) {
		// A failed sync is left to the superclass; a successful one may show up to two toasts.
		if (e.succeed()) {
			SyncResult res = e.getResult();

			// Counts are reported only when the event asks for it; for example, 2 released and 1
			// unreleased give a total of 3 and the plural message with 1 and 3, while 0 unreleased
			// shows nothing.
			if (res != null && e.isShowSyncResult()) {
				int releasedEntriesCount = res.getReleasedEntries();
				int unreleasedEntriesCount = res.getUnreleasedEntries();
				int totalEntriesCount = releasedEntriesCount + unreleasedEntriesCount;

				if (unreleasedEntriesCount > 0) {
					// Since unreleased is above zero here, a total of 1 means the single entry is
					// the unreleased one.
					String msg = (totalEntriesCount == 1)
							? TranslationService.getTranslation(Translations.SYNC_SINGLE_RESULT_MESSAGE)
							: TranslationService.getTranslation(Translations.SYNC_RESULT_MESSAGE, unreleasedEntriesCount, totalEntriesCount);
					Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
				}
			}
			// This toast does not depend on isShowSyncResult.
			if (res != null && res.isEntryOutOfTimeDaysExist()){
				Toast.makeText(getActivity(),TranslationService.getTranslation(Translations.PENDING_RESTORED), Toast.LENGTH_SHORT).show();
			}
		}
		else {
			super.on(e);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void on(StatisticViewSwipeEvent event) {
		// The swiped category is stored in preferences and the event is then marked processed.
		preferencesManager.putDataCategory(event.getCategory());
		if (!event.isProcessed())
			event.setProcessed(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_today:
				navigateToday();
				break;
			case R.id.action_filter:
				showFilter();
				break;
			case R.id.action_transfer:
				startSingleFragmentActivity(TransferFragment.class, null);
				break;
		}
		// Every item also reaches the superclass, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}

	private void showFilter() {
		Intent i = new Intent(getActivity(), SingleFragmentActivity.class);
		i.putExtra("fragment", FilterFragment.class);
		getActivity().startActivity(i);
	}

	protected void updateFilterIndicator(ViewGroup holder, boolean static_) {
		final DataFilter filter = preferencesManager.getFilter();
		// The indicator shows only for an applied filter when static_ is false; otherwise the
		// holder is hidden.
		if (filter.isApplyed() && !static_) {
			holder.setVisibility(View.VISIBLE);
			String caption = ServiceManager.getBillableService()
					.getFilterCaption(filter);
			((TextView) holder.findViewById(com.telvofen.time.ui.R.id.filter_label)).setText(caption);
			holder.findViewById(com.telvofen.time.ui.R.id.reset_filter_btn).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The reset clears the filter read at bind time, stores its mask and
							// params, and posts FilterUpdatedEvent so listeners can reload.
							filter.reset();
							preferencesManager.putFilterMask(filter.getMask());
							preferencesManager.putFilterParams(MappingUtils.fromMap(filter.getParams()));
							EventBus.getDefault().post(new FilterUpdatedEvent());
						}
					});
		} else {
			holder.setVisibility(View.GONE);
		}
	}

	protected void startListening() {
		// When voice recognition is disabled in settings, no recognizer is launched.
		if (SettingsService.isVoiceRecognitionDisabled()) return;

		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// The request code 777 is what onActivityResult matches to pick out this result.
		startActivityForResult(intent, 777);
	}

	@Override
	public void onActivityResult(int request, int result, Intent data) {
		if (request == 777 && result == Activity.RESULT_OK) {
			// The list of results
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Only the first recognized phrase becomes the memo.
			openNewMemo(results.get(0));
		}
		super.onActivityResult(request, result, data);
	}

	protected abstract Interval getCurrentPeriod();

	protected abstract void navigateToday();

	protected abstract void restartLoader();

	protected void openNewMemo(String memo) {
		Interval period = getCurrentPeriod();
		LocalDate date = new LocalDate(period.getStartMillis());
		// The period's start date is used only for a one-day period that is inside the limit
		// scopes; a multi-day period, for example a week, gets its date from calculateWorkDate
		// instead.
		if (Days.daysIn(period).getDays() != 1
				|| SettingsUtils.isDateOutsideLimitScopes(date) != 0) {
			date = ServiceManager.getEntryService().calculateWorkDate(period);
		}

		// The guard keeps substring off an empty memo; otherwise "call client" becomes "Call
		// client".
		if (memo.length() > 0) {
			memo = memo.substring(0, 1).toUpperCase() + memo.substring(1);
		}

		// The server's single-interval capability decides the shape of the new entry.
		boolean singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
		AbstractEntry entry = ServiceManager.getEntryService().getNewEntry(
				date, preferencesManager.getTimekeeperId(), preferencesManager.getOperatorId(),
				singleInterval);
		entry.setNarrative(memo);

		Intent i = new Intent(getActivity(), SingleFragmentActivity.class);
		i.putExtra("fragment", EntryDetailsFragment.class);
		i.putExtra("entry", entry);
		// The memo is sent as its own extra as well as the entry's narrative.
		i.putExtra("memo", memo);
		getActivity().startActivity(i);
	}

	@Override
	protected boolean useEventBus() {
		return true;
	}

	/**
	 * Opens creation form for a new entry
	 */
	protected void openNewEntry() {
		// The date rule is the same as in openNewMemo, but no narrative is set.
		Interval period = getCurrentPeriod();
		LocalDate date = new LocalDate(period.getStartMillis());
		if (Days.daysIn(period).getDays() != 1
				|| SettingsUtils.isDateOutsideLimitScopes(date) != 0) {
			date = ServiceManager.getEntryService().calculateWorkDate(period);
		}

		boolean singleInterval = serverCapabilitiesProvider
				.getServerCapabilitiesData().isSingleInterval();
		Entry entry = ServiceManager.getEntryService().getNewEntry(date,
				preferencesManager.getTimekeeperId(), preferencesManager.getOperatorId(), singleInterval);
		openEntryDetails(entry);
	}

	protected void openEntryDetails(Entry entry) {
		Intent i = new Intent(getActivity(), SingleFragmentActivity.class);
		i.putExtra("fragment", EntryDetailsFragment.class);
		i.putExtra("entry", entry);
		getActivity().startActivity(i);
	}

	protected void releaseAll(LocalDate start, LocalDate end) {
		// After the period's entries are released, the loader restarts so the list shows the
		// change, and then a one-time sync is scheduled.
		ServiceManager.getEntryService().releaseEntriesForPeriod(start, end);
		restartLoader();
		SyncWorkerScheduler.INSTANCE.scheduleOneTimeSync(getActivity(), preferencesManager, 33);
	}
}
