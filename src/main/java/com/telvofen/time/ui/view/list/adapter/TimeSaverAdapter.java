/*
 * Groups time-saver entries by their template's group name and feeds them to an expandable list,
 * with one header per group and one timer row per entry. updateData rebuilds the grouped, sorted
 * list of groups and notifies the list, and the getGroup and getChild methods then read that list
 * by position. Each row shows the template's caption, client and matter, a chronometer with the
 * entry's accumulated time, and a start/stop toggle whose background onCheckedChanged swaps. In
 * selection mode a checkbox replaces the toggle, and its changes go to the inherited selection
 * state, except while getChildView sets the checkbox itself.
 */
package com.telvofen.time.ui.view.list.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.telvofen.time.core.model.TimeSaverEntry;
import com.telvofen.time.core.model.entity.AbstractEntry;
import com.telvofen.time.core.model.entity.Client;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.model.entity.Matter;
import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.IntervalsUtils;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.formatters.IdNameFormatter;
import com.telvofen.time.ui.icon.IconicFontDrawable;
import com.telvofen.time.ui.icon.Icons;
import com.telvofen.time.ui.model.NameDisplay;
import com.telvofen.time.ui.view.FormattedChronometer;
import com.telvofen.time.ui.view.SectionHeader;
import com.telvofen.time.ui.view.ViewAndPreloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class TimeSaverAdapter extends UpdatableExpandableAdapter<TimeSaverEntry> implements CompoundButton.OnCheckedChangeListener {

    private static final Logger LOG = Logger.getLogger(TimeSaverAdapter.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    /**
     * Used only in updateData, so that two concurrent updates cannot interleave while each builds
     * and sorts its new list of groups.
     */
    private final Object dataLock = new Object();
    private final Context mContext;
    // Today's entries group goes last, the unnamed group first, the rest alphabetically
    private final Comparator<List<TimeSaverEntry>> ENTRIES_COMPARATOR = new Comparator<List<TimeSaverEntry>>() {
        @Override
        public int compare(List<TimeSaverEntry> lhs, List<TimeSaverEntry> rhs) {
            // Each group list holds at least one entry, because updateData creates a list only
            // when it adds an item to it, so get(0) is valid.
            String lhsItem = lhs.get(0).getTemplate().getGroup();
            String rhsItem = rhs.get(0).getTemplate().getGroup();

            // todaysEntries is declared below, but field initializers finish before the
            // constructor body calls updateData, so it is set by the first compare. Example:
            // groups "", "beta", "Alpha" and today's name sort as "", "Alpha", "beta", today's.
            if (!TextUtils.isEmpty(lhsItem) && todaysEntries.equals(lhsItem.toUpperCase(Locale.getDefault()))) {
                return 1;
            } else if (!TextUtils.isEmpty(rhsItem) && todaysEntries.equals(rhsItem.toUpperCase(Locale.getDefault()))) {
                return -1;
            } else if (TextUtils.isEmpty(lhsItem)) {
                return -1;
            } else if (TextUtils.isEmpty(rhsItem)) {
                return 1;
            } else {
                return lhsItem.toUpperCase(Locale.getDefault()).compareTo(rhsItem.toUpperCase(Locale.getDefault()));
            }
        }
    };
    private final IdNameFormatter idNameFormatter;
    /**
     * Upper-cased in the default locale, matching how the comparator upper-cases group names
     * before comparing them.
     */
    private final String todaysEntries = TranslationService.getTranslation(Translations.TODAYS_ENTRIES).toUpperCase(Locale.getDefault());

    /**
     * Every row's toggle button shares these two instances, and onCheckedChanged switches between
     * them.
     */
    private IconicFontDrawable startTimerDrawable, stopTimerDrawable;
    private List<List<TimeSaverEntry>> mData;
    private boolean mCheckedListenerDisabled;
    /**
     * Read once from the server capabilities and passed to the interval total for every entry that
     * is bound.
     */
    private boolean isSingleInterval;

    public TimeSaverAdapter(Context context, PreferencesManager preferenceManager,
                            ServerCapabilitiesProvider serverCapabilitiesProvider,
                            List<TimeSaverEntry> data) {
        mContext = context;
        // Called before the formatter and drawables are assigned; updateData relies only on the
        // comparator and todaysEntries, which field initializers have already set.
        updateData(data);
        idNameFormatter = new IdNameFormatter(preferenceManager.getNameDisplayId(NameDisplay.NAME_ID.getId()), SettingsService.validationIdRegex());

        startTimerDrawable = new IconicFontDrawable(context);
        startTimerDrawable.setIcon(Icons.START_TIMER);
        startTimerDrawable.setIconColor(context.getResources().getColor(R.color.timer_start_bg));

        stopTimerDrawable = new IconicFontDrawable(context);
        stopTimerDrawable.setIcon(Icons.STOP_TIMER);
        stopTimerDrawable.setIconColor(context.getResources().getColor(R.color.timer_stop_bg));
        isSingleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
    }

    @Override
    public void updateData(List<TimeSaverEntry> data) {
        // Case-insensitive keys merge groups such as "Work" and "work" into one list, and the
        // header shows the spelling of that list's first entry.
        Map<String, List<TimeSaverEntry>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        for (TimeSaverEntry item : data) {
            EntryTemplate template = item.getTemplate();
            // A null group becomes "", so all untitled templates form one group, which the
            // comparator puts first.
            String group = template.getGroup() == null ? "" : template.getGroup();

            if (!map.containsKey(group)) {
                map.put(group, new ArrayList<TimeSaverEntry>());
            }

            map.get(group).add(item);
        }

        synchronized (dataLock) {
            mData = new ArrayList<>();
            mData.addAll(map.values());
            Collections.sort(mData, ENTRIES_COMPARATOR);
        }

        notifyDataSetChanged();
    }

    @Override
    public TimeSaverEntry getChild(int groupPosition, int childPosition) {
        return mData.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        TimeSaverEntry entry = getChild(groupPosition, childPosition);

        // The child id combines template id, entry id and the persisted flag, using 1231/1237 the
        // way Boolean.hashCode does. Example: both ids null and persisted gives 31, then 31*31 =
        // 961, then 31*961 + 1231 = 31022. Because the flag is part of the id, a row's id changes
        // once its entry is saved, and hasStableIds reports true.
        int result = 31 + ((entry.getTemplate() != null && entry.getTemplate().getId() != null) ? entry.getTemplate().getId().hashCode() : 0);

        result = 31 * result + ((entry.getEntry() != null && entry.getEntry().getId() != null) ? entry.getEntry().getId().hashCode() : 0);
        result = 31 * result + (entry.isPersisted() ? 1231 : 1237);

        return result;
    }

    @Override
    @SuppressLint("NewApi")
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TimesaverEntryViewHolder holder;
        View row;

        // New rows are inflated and wired once; recycled rows reuse the holder stored in their
        // tag.
        if (convertView == null) {
            holder = new TimesaverEntryViewHolder();

            row = LayoutInflater.from(mContext).inflate(R.layout.timesaver_entry, parent, false);
            holder.captionTv = (TextView) row.findViewById(R.id.caption);
            holder.clientTv = (TextView) row.findViewById(R.id.client);
            holder.matterTv = (TextView) row.findViewById(R.id.matter);
            holder.timeChr = (FormattedChronometer) row.findViewById(R.id.timer);
            holder.timeChr.showOnlyMMSS(true);

            holder.buttonHolder = (ViewAndPreloader) row.findViewById(R.id.button_holder);
            holder.button = (CheckBox) row.findViewById(R.id.button);

            // setBackground exists from API 16; older devices use setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                holder.button.setBackground(startTimerDrawable);
            } else {
                holder.button.setBackgroundDrawable(startTimerDrawable);
            }

            // The adapter listens to both the toggle and the checkbox, and onCheckedChanged tells
            // them apart by view id.
            holder.button.setOnCheckedChangeListener(this);

            holder.noAnyDescriptionTv = (TextView) row.findViewById(R.id.no_any_description);
            holder.noAnyDescriptionTv.setText(TranslationService.getTranslation(Translations.NO_DESCRIPTION));

            holder.checkBox = (CheckBox) row.findViewById(R.id.checkBox);
            holder.checkBox.setOnCheckedChangeListener(this);

            holder.buttonAndCheckBox = (ViewSwitcher) row.findViewById(R.id.buttonAndCheck);

            row.setTag(holder);
        } else {
            row = convertView;
            holder = (TimesaverEntryViewHolder) row.getTag();
        }

        // The positions are rewritten on every bind because recycled rows move, and
        // onCheckedChanged reads them to find the item.
        holder.checkBox.setTag(new Pair<>(groupPosition, childPosition));

        // The flag keeps onCheckedChanged from treating this restore of the stored state as a user
        // selection.
        mCheckedListenerDisabled = true;
        holder.checkBox.setChecked(isItemChecked(groupPosition, childPosition));
        mCheckedListenerDisabled = false;

        // Child 1 of the switcher is the selection checkbox and child 0 is the timer toggle.
        if (isSelectionMode){
            holder.buttonAndCheckBox.setDisplayedChild(1);
        } else {
            holder.buttonAndCheckBox.setDisplayedChild(0);
        }

        TimeSaverEntry timeSaverEntry = getChild(groupPosition, childPosition);
        EntryTemplate template = timeSaverEntry.getTemplate();

        // Unsaved templates cannot be selected. Visibility is set back to VISIBLE for saved
        // templates, because rows are recycled.
        if (template.getId() == null){
            holder.checkBox.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
        }

        fillTimerDescription(holder, template);

        Entry entry = timeSaverEntry.getEntry();

        if (entry == null) {
            holder.timeChr.setTime(0);
            holder.timeChr.stop();

            setTimerAppearance(holder.timeChr, false);

            // setChecked on the toggle fires onCheckedChanged, and that call swaps the button
            // between the start and stop icons.
            holder.button.setChecked(false);
        } else {
            // Manual adjustment plus the interval total, multiplied by 1000 for setTime. Example:
            // an adjustment of 60 and intervals of 120 give 180, passed as 180000.
            long time = entry.getManualAdjustment() + IntervalsUtils.getTotalTimeForEntryIntervals(entry.getIntervals(), false, isSingleInterval);
            holder.timeChr.setTime(time * 1000);

            final TimesaverEntryViewHolder viewHolder = holder;
            // Without an open interval the chronometer shows the total but does not tick.
            if (entry.getOpenedInterval() == null) {
                holder.timeChr.stop();

                setTimerAppearance(holder.timeChr, false);

                holder.button.setChecked(false);
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    holder.timeChr.start();
                } else {
                    // From API 26 the start is posted to the view's queue, so it runs after
                    // getChildView returns rather than during it.
                    holder.timeChr.post(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.timeChr.start();
                        }
                    });
                }

                setTimerAppearance(holder.timeChr, true);

                holder.button.setChecked(true);
            }
        }

        // The preloader stays in its loading state until the entry is persisted.
        holder.buttonHolder.setLoadingState(!timeSaverEntry.isPersisted());

        return row;
    }

    @Override
    @SuppressLint("NewApi")
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (compoundButton.getId() == R.id.checkBox){
            if (!mCheckedListenerDisabled){
                // The tag was set in getChildView: first is the group position, second the child
                // position.
                Pair<Integer, Integer> positions = (Pair) compoundButton.getTag();

                setItemSelection(positions.first, positions.second, b);
            }
        } else if (compoundButton.getId() == R.id.button){
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // A running toggle shows the stop icon and an idle one shows the start icon.
                compoundButton.setBackground(b ? stopTimerDrawable : startTimerDrawable);
            } else {
                compoundButton.setBackgroundDrawable(b ? stopTimerDrawable : startTimerDrawable);
            }
        }
    }

    /**
     * The no-description label is shown only when caption, client and matter are all empty.
     */
    public void fillTimerDescription(TimesaverEntryViewHolder holder, EntryTemplate et) {
        String caption = et.getCaption();
        boolean captionIsVisible = setOrHide(holder.captionTv, caption);
        boolean clientOrMatterIsFilled = fillClientAndMatter(et.getClient(),
                et.getMatter(), holder.clientTv, holder.matterTv);

        if (clientOrMatterIsFilled){
            holder.noAnyDescriptionTv.setVisibility(View.GONE);
        } else if (captionIsVisible){
            holder.noAnyDescriptionTv.setVisibility(View.GONE);
        } else {
            holder.noAnyDescriptionTv.setVisibility(View.VISIBLE);
        }
    }

    private boolean fillClientAndMatter(Client client, Matter matter, TextView clientTV, TextView matterTV) {
        // Both setOrHide calls run before the ||, so the client and matter views are each shown or
        // hidden even when the first one is filled.
        boolean isClientFilled = setOrHide(clientTV, getSpannedHtml(client));
        boolean isMatterFilled = setOrHide(matterTV, idNameFormatter.format(matter));

        return isClientFilled || isMatterFilled;
    }

    private void setTimerAppearance(TextView timer, boolean isRunning) {
        if (isRunning) {
            timer.setTypeface(null, Typeface.BOLD);
            timer.setTextColor(mContext.getResources().getColor(R.color.timesaver_running_timer));
        } else {
            timer.setTypeface(null, Typeface.NORMAL);
            timer.setTextColor(mContext.getResources().getColor(R.color.timesaver_stopped_timer));
        }
    }

    /**
     * The formatted client text is parsed as HTML; a null value yields an empty Spanned, which
     * setOrHide then hides.
     */
    private Spanned getSpannedHtml(Validation value) {
        if (value != null) {
            return Html.fromHtml(idNameFormatter.format(value));
        }

        return new SpannableStringBuilder();
    }

    /**
     * TextUtils.isEmpty counts both null and zero-length text as empty, so either one hides the
     * view and returns false.
     */
    private boolean setOrHide(TextView tv, CharSequence value) {
        if (!TextUtils.isEmpty(value)){
            tv.setText(value);
            tv.setVisibility(View.VISIBLE);

            return true;
        } else {
            tv.setVisibility(View.GONE);

            return false;
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mData.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // A group's name is read from its first entry, with null mapped to "" as in updateData.
        String result = mData.get(groupPosition).get(0).getTemplate().getGroup();

        return result == null ? "" : result;
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    /**
     * Sums the children over all groups, which gives the number of entries passed to the last
     * updateData.
     */
    public int getTimersCount() {
        int result = 0;

        for (int i = 0; i < getGroupCount(); i++) {
            result += getChildrenCount(i);
        }

        return result;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are the hash of the name, so the unnamed group's id is "".hashCode(), which is
        // 0.
        return getGroup(groupPosition).hashCode();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        GroupViewHolder holder;

        // The instanceof check skips recycled views that lack a GroupViewHolder tag, such as the
        // bare View returned for the unnamed group.
        if (convertView == null || !(convertView.getTag() instanceof GroupViewHolder)) {
            holder = new GroupViewHolder();

            convertView = LayoutInflater.from(mContext).inflate(R.layout.timesaver_group, parent, false);
            holder.nameTv = (SectionHeader) convertView.findViewById(R.id.group);

            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        String name = (String) getGroup(groupPosition);

        // The unnamed group gets an empty View, so it shows no header, and the inflated
        // convertView goes unused on this call.
        if ("".equals(name)) {
            return new View(mContext);
        }

        name = name.toUpperCase(Locale.getDefault());
        holder.nameTv.setText(name);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int i, int i2) {
        return true;
    }

    private static class GroupViewHolder {
        private SectionHeader nameTv;
    }

    /**
     * Public so that fillTimerDescription can take a holder from outside; getChildView fills its
     * fields once per inflated row.
     */
    public static class TimesaverEntryViewHolder {
        public TextView clientTv;
        public TextView matterTv;
        public TextView captionTv;
        public TextView noAnyDescriptionTv;
        public FormattedChronometer timeChr;
        public ViewAndPreloader buttonHolder;
        public CheckBox button;
        public CheckBox checkBox;
        public ViewSwitcher buttonAndCheckBox;
    }
}
