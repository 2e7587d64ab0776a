/*
 * Lists the time intervals of one entry and lets the user add and edit them, or multi-select and
 * delete them, keeping the entry's interval list and amount in step. The entry arrives as the
 * "argEntry" argument, and its intervals are copied into IntervalsAdapter, which becomes the
 * working list. Every saved change, from the interval dialog or a confirmed delete, ends in
 * updateEntry. It writes the adapter's intervals back, recomputes the rounded amount and refreshes
 * the two totals. Selection runs through a support ActionMode whose delete item asks for
 * confirmation, and the edited interval, its position and the selected indexes are saved for
 * recreation.
 */
package com.telvofen.time.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;

import com.telvofen.time.R;
import com.telvofen.time.core.exception.DayMaxReachedException;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.model.entity.Interval;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.IntervalsUtils;
import com.telvofen.time.core.utils.RoundingUtils;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.ui.dialog.IntervalPickerDialog;
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment;
import com.telvofen.time.ui.dialog.lsupport.WarningDialog;
import com.telvofen.time.ui.dialog.lsupport.YesNoDialog;
import com.telvofen.time.ui.view.list.adapter.IntervalsAdapter;
import com.telvofen.time.utils.EntryUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;

public class IntervalsFragment extends SingleIntervalFragment implements ActionMode.Callback {

	public static final String TAG_3 = IntervalsFragment.class.getName();
	private static final int ACTION_DELETE = 0;
	private static final int ACTION_ADD = 0;

	private ListView mListIntervals;
	private TextView mTxtManualAdjustment;
	private TextView mTxtTotal;

	private ActionMode mActionMode;

	private IntervalsAdapter mIntervalsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null) {
			// A delete confirmation left open across recreation is found by its tag and given a
			// new positive listener, which deletes the adapter's selection at the moment of
			// confirmation.
			YesNoDialog deleteDialog = (YesNoDialog) getActivity().getSupportFragmentManager().findFragmentByTag(LDialogFragment.TAG.DELETE_INTERVALS_DIALOG.name());
			if (deleteDialog != null) {
				deleteDialog.setPositiveListener((dialog, which) -> {
					dialog.dismiss();
                    deleteInterval();
				});
			}
		}
	}

	@Override
	protected GenericEntry prepareGenericEntryFromBundle(Bundle args) {
		// The entry is passed as a Serializable; if the key is missing this returns null.
		return (GenericEntry) args.getSerializable("argEntry");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(TranslationService.getTranslation(Translations.INTERVALS_CAPTION));
		View v = inflater.inflate(R.layout.fragment_intervals, container, false);

		mTxtManualAdjustment = (TextView) v.findViewById(R.id.time_manual_adjustment);
		mTxtTotal = (TextView) v.findViewById(R.id.time_total);

		((TextView) v.findViewById(R.id.time_manual_adjustment_caption)).setText(TranslationService.getTranslation(Translations.INTERVALS_MANUAL_ADJUSTMENT));
		((TextView) v.findViewById(R.id.time_intervals_caption)).setText(TranslationService.getTranslation(Translations.INTERVALS_CAPTION));
		((TextView) v.findViewById(R.id.time_total_caption)).setText(TranslationService.getTranslation(Translations.INTERVALS_ENTRY_TOTAL) + " ");

		mListIntervals = (ListView) v.findViewById(R.id.time_intervals_lv);
		initListView();

		updateViews();

		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (!mReadOnly) {
			MenuItem item;
			item = menu.add(0, ACTION_ADD, 0, TranslationService.getTranslation(Translations.MENU_ADD)).setIcon(com.telvofen.time.ui.R.drawable.ic_action_new);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == ACTION_ADD) {
			// A null interval with position -1 marks the dialog as adding, and the positive
			// listener checks -1 to append rather than replace.
			mInterval = null;
			mIntervalPosition = -1;
			openIntervalDialog();
		}

        return super.onOptionsItemSelected(item);
    }

	private void initListView() {
		// The adapter gets its own copy of the local intervals, so edits stay off the entry until
		// updateEntry writes them back.
		mIntervalsAdapter = new IntervalsAdapter(getActivity(), new ArrayList<>(mGenericEntry.getLocalIntervals()), mGenericEntry, serverCapabilitiesProvider);

		mListIntervals.setAdapter(mIntervalsAdapter);

		// A non-empty saved selection restarts the action mode and reselects each saved index.
		if (!mSelectedItemsIndexes.isEmpty()) {
			mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(IntervalsFragment.this);
			mIntervalsAdapter.attachActionMode(mActionMode);

			for (Integer index : mSelectedItemsIndexes) {
				mIntervalsAdapter.setItemSelection(index, true);
			}
		}

		if (!mReadOnly) {
			mListIntervals.setOnItemClickListener((parent, view, position, id) -> {

				// In selection mode a tap toggles the row's checkbox, except on open intervals,
				// which cannot be selected.
				if (mIntervalsAdapter.isSelectionMode()) {
					Interval clickedInterval = (Interval) mIntervalsAdapter.getItem(position);
					if (!clickedInterval.isOpened()) {
						CheckBox cb = (CheckBox) view.findViewById(R.id.interval_checked);
						cb.toggle();
					}

				} else {
					// mDialogDismissed blocks a second dialog from repeated taps; it is cleared
					// here and set back below when no dialog opens.
					if (!mDialogDismissed) {
						return;
					}

					mDialogDismissed = false;

					Interval interval = (Interval) mIntervalsAdapter.getItem(position);

					// Open intervals, and for an Entry any interval whose day differs from the
					// work date, are not edited here, so the guard is released at once.
					if (interval.isOpened()
							|| (mGenericEntry instanceof Entry && interval.getDaysDiff(((Entry) mGenericEntry).getWorkDate()) != 0)) {
						mDialogDismissed=true;
					} else {
						mInterval = interval;
						mIntervalPosition = position;
						openIntervalDialog();
					}
				}
			});

			mListIntervals.setOnItemLongClickListener((parent, view, position, id) -> {

				// Long-click positions count list header rows, so they are shifted to index the
				// adapter; with one header, position 3 becomes item 2.
				position = position - mListIntervals.getHeaderViewsCount();
				Interval interval = (Interval) mIntervalsAdapter.getItem(position);
				// Selection starts only when not already selecting and only on an interval that is
				// not open.
				if (!mIntervalsAdapter.isSelectionMode() && !interval.isOpened()) {
					mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(IntervalsFragment.this);
					mIntervalsAdapter.attachActionMode(mActionMode);
					mIntervalsAdapter.setItemSelection(position, true);
				}

				// Returning true consumes the long click so the item click listener is not also
				// run for it.
				return true;
			});
		}

	}

	/**
	 * Used by the confirmation restored in onCreate; it removes whatever is selected when
	 * confirmed, leaves selection mode and recomputes the entry.
	 */
	private void deleteInterval() {

		mIntervalsAdapter.deleteIntervals(mIntervalsAdapter.getSelectedItems());

		finishActionMode();

		updateEntry();
	}

	@Override
	protected void updateViews() {
		// Both values are durations, formatted per the display time mode and followed by the short
		// hour unit.
		mTxtManualAdjustment.setText(DateUtils.getDateStringFromLong(mGenericEntry.getManualAdjustment(), SettingsService.getDisplayTimeMode())
				+ " " + TranslationService.getTranslation(Translations.HOUR_SHORT));
		mTxtTotal.setText(DateUtils.getDateStringFromLong(mGenericEntry.getAmount(), SettingsService.getDisplayTimeMode())
				+ " " + TranslationService.getTranslation(Translations.HOUR_SHORT));

	}

	private void updateEntry() {
		// The single-interval capability changes how the interval total is computed below.
		final boolean isSingleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();

		// A fresh copy is written back so the entry and the adapter never share one list.
		mGenericEntry.setLocalIntervals(new ArrayList<>(mIntervalsAdapter.getIntervals()));

		// Amount is the interval total plus the manual adjustment, rounded by the entry's
		// validations; intervals of 2 h and 1.5 h with a 0.5 h adjustment give 4 h before
		// rounding.
		mGenericEntry.setAmount(RoundingUtils.roundTime(
				ServiceManager.getUserFieldsService().getEntryValidations(mGenericEntry),
				IntervalsUtils.getTotalTimeForEntryIntervals(mGenericEntry.getIntervals(), isSingleInterval) + mGenericEntry.getManualAdjustment()));

		updateViews();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("interval", mInterval);
		outState.putInt("interval_position", mIntervalPosition);
		// Falls back to the indexes already held when no adapter exists because the view was never
		// created.
		outState.putIntegerArrayList("selected_items", mIntervalsAdapter != null ? mIntervalsAdapter.getSelectedItemsIndexs() : mSelectedItemsIndexes);
	}

	@Override
	public void onStop() {
		// Finishing the action mode runs onDestroyActionMode, which turns off adapter selection.
		finishActionMode();
		super.onStop();
	}

	private void deleteSelectedIntervals() {
		// The selection is captured now, so the confirmed delete removes these intervals even if
		// the selection changes while the dialog is open.
		final List<Interval> selectedIntervalList = mIntervalsAdapter.getSelectedItems();

		YesNoDialog inf = new YesNoDialog();
		// One selected interval gets the singular message, any other count the plural one.
		inf.setMessage(TranslationService.getTranslation(selectedIntervalList.size() == 1 ? Translations.INTERVAL_DELETE_MESSAGE : Translations.INTERVALS_DELETE_MESSAGE));
		inf.setPositiveCaption(TranslationService.getTranslation(Translations.BTN_DELETE_CAPTION));
		inf.setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION));
		inf.setPositiveListener((dialog, which) -> {
			dialog.dismiss();
			mIntervalsAdapter.deleteIntervals(selectedIntervalList);
			finishActionMode();
			updateEntry();
		});

		// The DELETE_INTERVALS_DIALOG tag is what onCreate looks up to reattach the listener after
		// recreation.
		inf.showAllowingStateLoss(getActivity().getSupportFragmentManager(), LDialogFragment.TAG.DELETE_INTERVALS_DIALOG.name());
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
		if (menuItem.getItemId() == ACTION_DELETE) {
			deleteSelectedIntervals();
		}

		// Every action item click is reported as handled.
		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuItem mnuDelete = menu.add(0, ACTION_DELETE, 0, TranslationService.getTranslation(Translations.MENU_DELETE));
		mnuDelete.setIcon(com.telvofen.time.ui.R.drawable.ic_action_delete);
		MenuItemCompat.setShowAsAction(mnuDelete, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Leaving action mode by any route turns off adapter selection and drops the stored
		// reference.
		mIntervalsAdapter.setSelectable(false);
		mActionMode = null;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// remove all existing menu items so they wont duplicate
		menu.clear();

		// repopulate menu
		onCreateActionMode(mode, menu);
		return true;
	}

	private void finishActionMode() {
		// The null check lets onStop and the delete paths call this when no action mode is active.
		if (mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
		}
	}

	@Override
	protected void setIntervalDialogOnPositiveClickListener(final IntervalPickerDialog intervalPickerDialog) {
		// Builds the interval on the work date and validates the whole candidate list before
		// touching the adapter. It then appends when the position is -1 or replaces the interval
		// at mIntervalPosition.
		intervalPickerDialog.setOnPositiveClickListener(v -> {
			try {
				// Both ends use a fixed offset equal to the device zone's offset right now, so
				// start and stop share one offset even on a daylight-saving change day.
				DateTime startTime = mWorkDate.toDateTime(intervalPickerDialog.getStartTime(), DateTimeZone.forOffsetMillis(DateTimeZone.getDefault().getOffset(Instant.now().getMillis())));
				DateTime stopTime = mWorkDate.toDateTime(intervalPickerDialog.getStopTime(), DateTimeZone.forOffsetMillis(DateTimeZone.getDefault().getOffset(Instant.now().getMillis())));

				Interval inter = new Interval(startTime, stopTime);
				// Validation runs on a copy, so a rejected interval leaves the adapter unchanged.
				List<Interval> newIntervals = new ArrayList<>(mIntervalsAdapter.getIntervals());
				final boolean isSingleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
				if (mIntervalPosition == -1) {
					newIntervals.add(inter);
					EntryUtils.validateGenericEntryIntervals(newIntervals, isSingleInterval);
					mIntervalsAdapter.addInterval(inter);
				} else {
					newIntervals.set(mIntervalPosition, inter);
					EntryUtils.validateGenericEntryIntervals(newIntervals, isSingleInterval);
					mIntervalsAdapter.updateInterval(inter, mIntervalPosition);
				}

				updateEntry();

				// The entry's timezone is set to the current offset after each saved change.
				mGenericEntry.setTimezone(DateUtils.getCurrentTimezoneOffset());
			} catch (DayMaxReachedException ex) {
				LDialogFragment inf = new WarningDialog();
				int maxHours = SettingsService.getDayMaxHours();
				if (maxHours == 24) {
					maxHours = 24;
				}
				inf.setMessage(TranslationService.getTranslation(Translations.OVER_LIMIT_DAYMAX_TIME, maxHours, DateUtils.getDateInLocalFormat(mWorkDate)));

				inf.showAllowingStateLoss(getActivity().getSupportFragmentManager(),
						 LDialogFragment.TAG.DAY_MAX_DIALOG.name());
			} finally {
				// The picker is dismissed in every outcome, whether the interval is saved or
				// rejected.
				intervalPickerDialog.dismiss();
			}
		});
	}
}
