/*
 * Lays out one week as seven day rows, each filled from a DailyTotal with time values, a small
 * line chart, a caption and an add-entry button. setData stores the list and the category and then
 * calls refresh, which pairs the first seven child views of the week container with the first
 * seven list items by index. dataCategory selects which three totals are shown: release-state
 * values for 0, or billable-type values for 1. Tapping a day posts a SelectedDateEvent on the
 * default EventBus, while tapping its add button calls the WeekViewListener.
 */
package com.telvofen.time.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.core.utils.SettingsUtils;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.event.SelectedDateEvent;
import com.telvofen.time.ui.icon.IconicFontDrawable;
import com.telvofen.time.ui.icon.Icons;
import com.telvofen.time.ui.model.DailyTotal;
import com.telvofen.time.ui.model.Total;
import com.telvofen.time.ui.utils.CustomColorService;
import com.telvofen.time.ui.view.chart.LinechartView;
import com.telvofen.time.ui.view.chart.StatisticChartView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.LocalDate;

public class EntriesWeekLayout extends RelativeLayout
{
    /**
     * Resources cached in init for the caption colors used in bindHolder.
     */
    private Resources r;
    private ViewGroup weeklyMainView;
    private ScrollView weekScrollView;
    private StatisticChartView statisticView;
    /**
     * Daily totals in day order. refresh reads indices 0 to 6, so the list must be set, with at
     * least seven items, before refresh runs.
     */
    private List<DailyTotal> data;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private LocalDate startDate;
    private LayoutInflater inflater;
    private PreferencesManager preferencesManager;
    private int dataCategory = 0;// 0- release, 1-billable
    private WeekViewListener weekViewListener;

    public EntriesWeekLayout(Context context)
    {
        super(context);
        init();
    }

    public EntriesWeekLayout(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    public EntriesWeekLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        preferencesManager = new PreferencesManager(getContext());
        inflater = LayoutInflater.from(getContext());
        // Inflates the week layout into this view itself, so the findViewById calls below search
        // that inflated content.
        inflater.inflate(R.layout.view_enties_week, this);

        weekScrollView = (ScrollView) findViewById(R.id.week_scroll_view);
        weeklyMainView = (ViewGroup) findViewById(R.id.week_layout);
        statisticView = (StatisticChartView) findViewById(R.id.statisticView);
        r = getContext().getResources();
    }

    public void refresh()
    {
        // Needs at least seven children in the week container and seven items in data, or
        // getChildAt returns null or data.get throws. Each row gets weight 1 so all seven share
        // the container's space equally.
        for(int i = 0; i<7;i++){
            View dayView = weeklyMainView.getChildAt(i);
            ((LinearLayout.LayoutParams)dayView.getLayoutParams()).weight = 1.0f;

            // A new holder is built on every refresh, which repeats the lookups and the arrow and
            // padding setup.
            ViewHolder viewHolder = createHolder(dayView);
            DailyTotal dailyTotal = data.get(i);
            bindHolder(viewHolder, dailyTotal);
            // A final copy lets the anonymous listener capture this day's total.
            final DailyTotal total = dailyTotal;
            dayView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Posts to the default EventBus, so any subscriber to SelectedDateEvent
                    // receives the tapped day's date.
                    EventBus.getDefault().post(new SelectedDateEvent(1, total.getDate()));
                }
            });
        }

    }


    public void setData(List<DailyTotal> weekTotals, int dataCategory)
    {
        this.data = weekTotals;
        this.dataCategory = dataCategory;

        // Redraws right away, so the list must already hold seven days.
        refresh();
    }

    public void setDataCategory(int dataCategory)
    {
        // Does not call refresh. The value takes effect only on a later direct refresh call, since
        // setData overwrites it.
        this.dataCategory = dataCategory;
    }

    public LocalDate getStartDate()
    {
        return startDate;
    }

    public EntriesWeekLayout.WeekViewListener getWeekViewListener()
    {
        return weekViewListener;
    }

    public ScrollView getWeekScrollView()
    {
        return weekScrollView;
    }

    public void setWeekViewListener(EntriesWeekLayout.WeekViewListener weekViewListener)
    {
        this.weekViewListener = weekViewListener;
    }

    public void setStartDate(LocalDate startDate)
    {
        this.startDate = startDate;
    }
    public void setData(List<DailyTotal> weekTotals)
    {
        // Uses category 0.
        setData(weekTotals, 0);
    }

    public StatisticChartView getStatisticChartView(){
        return  statisticView;
    }


    @SuppressLint("NewApi")
    private ViewHolder createHolder(View dayView){
        ViewHolder holder = new ViewHolder();

        holder.caption = (TextView) dayView.findViewById(R.id.tv_caption);
        holder.totalTime = (TextView) dayView.findViewById(R.id.tv_total_time);
        holder.lineChartView = (LinechartView) dayView.findViewById(R.id.linechart);
        holder.unreleasedValue = (TextView) dayView.findViewById(R.id.tv_left_time);
        holder.releasedValue = (TextView) dayView.findViewById(R.id.tv_center_time);
        holder.convertedValue = (TextView) dayView.findViewById(R.id.tv_right_time);
        holder.capturedValue = (TextView) dayView.findViewById(R.id.tv_captured_time);

        holder.dayLayout = (ViewGroup) dayView.findViewById(R.id.day_content);
        holder.emptyDayLayout = (ViewGroup) dayView.findViewById(R.id.day_empty_content);
        holder.emptyDate = (TextView) dayView.findViewById(R.id.date_empty_content);

        holder.addNewEntry = dayView.findViewById(R.id.add_new_entry);



        // The arrow is optional in the day layout. When it is present, it is shown with a
        // right-arrow icon in the dashboard arrow color.
        View arrowView = dayView.findViewById(R.id.arrow);

        if(arrowView != null)
        {
            arrowView.setVisibility(VISIBLE);
            IconicFontDrawable arrowRightIcon = new IconicFontDrawable(getContext());
            arrowRightIcon.setIcon(Icons.ARROW_RIGHT);

            arrowRightIcon.setIconColor(getResources().getColor(R.color.dashboard_arrow));
            // setBackground exists only from API 16; older versions fall back to
            // setBackgroundDrawable, and the SuppressLint above silences the lint check for this.
            if (Build.VERSION.SDK_INT >= 16)
            {
                arrowView.setBackground(arrowRightIcon);
            }
            else
            {
                arrowView.setBackgroundDrawable(arrowRightIcon);
            }
        }

        // Sets left and right padding to 20 raw pixels, not dp, and keeps the existing top and
        // bottom padding.
        dayView.setPadding(20, dayView.getPaddingTop(), 20, dayView.getPaddingBottom());

        return holder;
    }


    private void bindHolder(ViewHolder holder, final DailyTotal data)
    {
        // Display mode from settings, used by every time string built below.
        int timeFormat = SettingsService.getDisplayTimeMode();

        Total total = data.getTotal();

        LocalDate date = data.getDate();
        // Joda numbers Monday as 1, so 6 and 7 are Saturday and Sunday.
        boolean isWeekEnd = date.getDayOfWeek() == 6 || date.getDayOfWeek() == 7;
        String captionTxt = DateUtils.getDateCaption(date, DateUtils.getDayMonthDate(data.getDate()));
        boolean isToday = DateUtils.isToday(date);

        // A null total means the day has no data. In that case the empty layout is shown instead
        // of the values and the chart.
        if(total !=null){
            holder.dayLayout.setVisibility(VISIBLE);
            holder.emptyDayLayout.setVisibility(GONE);

            long capturedValue = total.getCaptured();
            long leftValue = total.getUnreleased();
            long centerValue = total.getReleased();
            long rightValue = total.getConverted();

            // Category 1 swaps the three shown values to billable, non-billable and pro bono.
            // Captured time is the same in both categories.
            if(dataCategory == 1)
            {
                leftValue = total.getBillable();
                centerValue = total.getNonbillable();
                rightValue = total.getProbono();
            }

            // Captured time is not part of the total, so values 3600, 1800 and 0 give a total of
            // 5400 whatever was captured.
            long totalValue = leftValue + centerValue + rightValue;

            setText(holder.unreleasedValue, leftValue, timeFormat);
            setText(holder.releasedValue, centerValue, timeFormat);


            // The third value is always shown in category 0, and in category 1 only when a pro
            // bono category exists.
            if(SettingsService.probonoCategoryExist() || dataCategory == 0)
            {
                holder.convertedValue.setVisibility(VISIBLE);
                setText(holder.convertedValue, rightValue, timeFormat);
            }
            else
            {
                holder.convertedValue.setVisibility(GONE);
            }

            // Captured time is shown only when SettingsService.enableTimeCapture allows it for the
            // stored preference.
            if(SettingsService.enableTimeCapture(preferencesManager.showCapturedTime()))
            {
                holder.capturedValue.setVisibility(VISIBLE);
                setText(holder.capturedValue, capturedValue, timeFormat);
            }
            else
            {
                holder.capturedValue.setVisibility(GONE);
            }

            holder.caption.setText(captionTxt);
            holder.caption.setTypeface(null, isToday ? Typeface.BOLD : Typeface.NORMAL);

            // A date outside the limit scopes takes priority over the weekend color; any nonzero
            // result counts as outside.
            if(SettingsUtils.isDateOutsideLimitScopes(date) != 0)
            {
                holder.caption.setTextColor(r.getColor(R.color.calendar_day_invalid));
            }
            else if(isWeekEnd)
            {
                holder.caption.setTextColor(r.getColor(R.color.calendar_day_holiday));
            }
            else
            {
                holder.caption.setTextColor(Color.parseColor("#5D6164"));
            }



            CharSequence totalHours = getHtmlTimeText(DateUtils.getDateStringFromLong(totalValue, timeFormat),
                    com.telvofen.time.core.translations.TranslationService.getTranslation(Translations.HOUR_SHORT));
            holder.totalTime.setText(totalHours);

            // The chart gets each value divided by 3600, so 5400 becomes 1.5. All four values go
            // to the chart, including captured.
            float chartLeft = (float)leftValue/3600;
            float chartCenter = (float)centerValue/3600;
            float chartRight = (float)rightValue/3600;
            float chartCaptured = (float)capturedValue/3600;

            holder.lineChartView.setData(new float[]{ chartLeft,  chartCenter, chartRight, chartCaptured});

            // The chosen palette colors both the chart and the three value texts by index 0 to 2,
            // so each text matches its chart color.
            int[] colors = LinechartView.CATEGORY_RELEASE_COLORS;

            if(dataCategory == 1){
                colors = LinechartView.CATEGORY_BILLABLE_COLORS;
            }

            holder.lineChartView.setColors(colors);

            holder.unreleasedValue.setTextColor(colors[0]);
            holder.releasedValue.setTextColor(colors[1]);
            holder.convertedValue.setTextColor(colors[2]);

            // Captured text takes its color from the custom color service instead of the category
            // palette.
            holder.capturedValue.setTextColor(CustomColorService.getInstance()
                    .getColor(com.telvofen.time.core.model.entity.Color.ColorTarget.CAPTURED));


        }
        else
        {

            holder.caption.setText(captionTxt);

            holder.caption.setTypeface(null, isToday ? Typeface.BOLD : Typeface.NORMAL);

            holder.dayLayout.setVisibility(GONE);

            holder.emptyDayLayout.setVisibility(VISIBLE);


            // The empty layout may lack its own date text; in that case the colors below are
            // applied to the caption instead.
            if(holder.emptyDate != null)
            {
                holder.emptyDate.setText(captionTxt);
                holder.emptyDate.setTypeface(null, isToday ? Typeface.BOLD : Typeface.NORMAL);
            }



            if(SettingsUtils.isDateOutsideLimitScopes(date) != 0)
            {
                if(holder.emptyDate != null)
                {
                    holder.emptyDate.setTextColor(r.getColor(R.color.calendar_day_invalid));
                }
                else
                {
                    holder.caption.setTextColor(r.getColor(R.color.calendar_day_invalid));
                }
            }
            else if(isWeekEnd)
            {
                if(holder.emptyDate != null)
                {
                    holder.emptyDate.setTextColor(r.getColor(R.color.calendar_day_holiday));
                }
                else
                {
                    holder.caption.setTextColor(r.getColor(R.color.calendar_day_holiday));
                }
            }
            else
            {
                if(holder.emptyDate != null)
                {
                    holder.emptyDate.setTextColor(Color.parseColor("#5D6164"));
                }
                else
                {
                    holder.caption.setTextColor(Color.parseColor("#5D6164"));
                }
            }


        }

        // The listener reads weekViewListener at click time, so a listener set after binding is
        // still used. With none set, the tap does nothing.
        holder.addNewEntry.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                if(weekViewListener != null)
                {
                    weekViewListener.onAddNewEntry(data.getDate());
                }

            }
        });

        // INVISIBLE rather than GONE keeps the button's space in the layout. The button is hidden
        // for dates outside the limit scopes or on days that are not workdays.
        if(SettingsUtils.isDateOutsideLimitScopes(date) != 0 || !DateUtils.isWorkday(date))
        {
            holder.addNewEntry.setVisibility(INVISIBLE);
        }
        else
        {
            holder.addNewEntry.setVisibility(VISIBLE);
        }

    }

    private Spanned getHtmlTimeText(String timeConvertedToCurrentFormat, String translationHour){
        // Puts the time string T in bold and appends the hour abbreviation A, giving <b>T</b> A.
        return Html.fromHtml(String.format("<b>%s</b> %s", timeConvertedToCurrentFormat, translationHour));
    }

    private void setText(TextView textView, long value, final int timeFormat){

        // -1 marks a missing value
        if(value == -1L){
            // Shows a plain dash instead of a formatted time.
            textView.setText("-");
        }else{
            CharSequence htmlValue = getHtmlTimeText(DateUtils.getDateStringFromLong(value, timeFormat),
                    com.telvofen.time.core.translations.TranslationService.getTranslation(Translations.HOUR_SHORT));
            textView.setText(htmlValue);
        }
    }

    /**
     * Views of one day row. emptyDate and the arrow are null-checked before use; the other fields
     * are used without checks.
     */
    private static class ViewHolder{
        TextView caption;
        TextView totalTime;
        LinechartView lineChartView;
        TextView unreleasedValue;
        TextView releasedValue;
        TextView convertedValue;
        TextView capturedValue;

        ViewGroup dayLayout;
        ViewGroup emptyDayLayout;

        TextView emptyDate;

        View addNewEntry;
    }


    /**
     * Receives the date of the day whose add button was tapped.
     */
    public interface WeekViewListener
    {
        public void onAddNewEntry(LocalDate date);
    }
}
