/*
 * Lists the work intervals of one entry, kept sorted by Interval's natural order, as "start - stop
 * (duration)" rows with a checkbox for selection mode. When the entry is an Entry, start and stop
 * get a +1 or -1 day marker if they fall after or before its work date. The adapter itself listens
 * to every row checkbox. A flag mutes that listener while bindHolder sets the checked state, so
 * only user taps change the selection.
 */
package com.telvofen.time.ui.view.list.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.model.entity.Interval;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.ui.R;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class IntervalsAdapter extends SelectableListAdapter<Interval> implements CompoundButton.OnCheckedChangeListener {

    private ServerCapabilitiesProvider serverCapabilitiesProvider;
    private boolean workOvernightAllowed;
    /**
     * True only around setChecked in bindHolder, so onCheckedChanged ignores a change caused by
     * binding a recycled view.
     */
    private boolean mCheckedListenerDisabled;

    private GenericEntry entry;

    public IntervalsAdapter(Context context, List<Interval> intervals, GenericEntry entry, ServerCapabilitiesProvider serverCapabilitiesProvider) {
        super(context, R.layout.list_item_intervals, intervals);
        this.serverCapabilitiesProvider = serverCapabilitiesProvider;
        // Sorts the caller's list in place, since AbstractListAdapter keeps that list by
        // reference.
        Collections.sort(dataObjects);
        // Read once here, so a later settings change does not reach an existing adapter.
        workOvernightAllowed = SettingsService.workOvernightAllowed();
        this.entry = entry;
    }

    public void addInterval(Interval interval) {
        dataObjects.add(interval);
        Collections.sort(dataObjects);
        notifyDataSetChanged();
    }

    public void updateInterval(Interval interval, int position) {
        // The sort after set may move the replaced interval, so position need not point at it
        // afterwards.
        dataObjects.set(position, interval);
        Collections.sort(dataObjects);
        notifyDataSetChanged();
    }

    public List<Interval> getIntervals() {
        // A read-only view over the live list: later changes still show through, but callers
        // cannot modify it.
        return Collections.unmodifiableList(dataObjects);
    }

    public boolean deleteIntervals(Collection<Interval> intervals) {
        // Removes without notifyDataSetChanged, so the caller must refresh the list; returns true
        // if anything was removed.
        return dataObjects.removeAll(intervals);
    }

    @Override
    protected HolderBasedListAdapter.BasicViewHolder createHolder(View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.intervalTv = (TextView) convertView.findViewById(R.id.interval_tv);
        viewHolder.intervalChecked = (CheckBox) convertView.findViewById(R.id.interval_checked);
        // One listener serves all rows; the tag set in bindHolder tells it which row changed.
        viewHolder.intervalChecked.setOnCheckedChangeListener(this);
        return viewHolder;
    }

    @Override
    protected void bindHolder(HolderBasedListAdapter.BasicViewHolder holder, int position) {
        ViewHolder cvh = (ViewHolder) holder;
        Interval data = (Interval) cvh.data;
        mCheckedListenerDisabled = true;
        cvh.intervalChecked.setChecked(isItemChecked(position));
        mCheckedListenerDisabled = false;
        cvh.intervalChecked.setVisibility(isSelectionMode ? View.VISIBLE : View.GONE);
        // An opened interval, one with no stop yet, cannot be checked.
        cvh.intervalChecked.setEnabled(!data.isOpened());
        cvh.intervalChecked.setTag(position);

        String start = DateUtils.getStringFromIntervalTime(data.getStartTime());
        // Day markers need the work date, which only Entry provides; other GenericEntry types show
        // plain times.
        if (entry instanceof Entry) {
            int diffDay = ((Entry) entry).getWorkDate().getDayOfYear();
            int diffDayYear = ((Entry) entry).getWorkDate().getYear();

            // The test pairs day of year with year. A work date on day 100 of 2024 and a start on
            // day 101 of 2024 append "(+1 " plus the translated day word; the marker always says
            // 1, whatever the gap.
            if ((diffDay < data.getStartTime().getDayOfYear() && diffDayYear <= data.getStartTime().getYear())) {
                start += "(+1 " + TranslationService.getTranslation(Translations.DAY) + ")";
            } else if ((diffDay > data.getStartTime().getDayOfYear() && diffDayYear >= data.getStartTime().getYear())) {
                start += "(-1 " + TranslationService.getTranslation(Translations.DAY) + ")";
            }
        }

        String stop = "";
        if (!data.isOpened()) {
            DateTime dateTime = data.getStopTime();
            // When overnight work is allowed or the server reports single-interval mode, a stop
            // earlier than its start counts as the next day. With start 22:00 and stop 02:00, the
            // shifted stop feeds the +1 check and the duration below.
            if ((workOvernightAllowed || serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval()) && data.getStopTime().isBefore(data.getStartTime())) {
                dateTime = data.getStopTime().plusDays(1);
            }

            stop = "" + DateUtils.getStringFromIntervalTime(data.getStopTime());

            if (entry instanceof Entry) {
                int diffDay = ((Entry) entry).getWorkDate().getDayOfYear();
                int diffDayYear = ((Entry) entry).getWorkDate().getYear();
                // The +1 check uses the shifted dateTime, so an overnight stop whose next-day date
                // is after the work date gets "+1".
                if ((diffDay < dateTime.getDayOfYear() && diffDayYear <= dateTime.getYear())) {
                    stop += "(+1 " + TranslationService.getTranslation(Translations.DAY) + ")";
                } else if ((diffDay > data.getStopTime().getDayOfYear() && diffDayYear >= data.getStopTime().getYear())) {
                    stop += "(-1 " + TranslationService.getTranslation(Translations.DAY) + ")";
                }
            }

            stop = stop + " (" + DateUtils.getDifferenceBetweenTwoDateTimeForIntervals(data.getStartTime(), dateTime) + ")";
        }
        // An opened interval has an empty stop part, so the row reads as its start followed by " -
        // ".
        cvh.intervalTv.setText(start + " - " + stop);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Skips the calls that bindHolder's setChecked triggers, so only real taps update
        // selection and fire fireOnItemCheck.
        if (!mCheckedListenerDisabled) {
            int key = (Integer) buttonView.getTag();
            if (isChecked) {
                setItemSelection(key, true);
            } else {
                removeSelection(key);
            }
            fireOnItemCheck(key, isChecked);
        }
    }

    private static class ViewHolder extends HolderBasedListAdapter.BasicViewHolder {
        CheckBox intervalChecked;
        TextView intervalTv;
    }
}
