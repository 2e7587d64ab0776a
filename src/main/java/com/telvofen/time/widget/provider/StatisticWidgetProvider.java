/*
 * Home-screen widget that draws a stacked horizontal bar of tracked time for today, this week or
 * this month, with three values and the first page's total as text. For each widget, onUpdate
 * reads the stored settings or the defaults, fetches statistic pages for the period, converts the
 * chosen category's amounts to floats and scales them against a minimum total. It then renders an
 * inflated bar layout into a bitmap and pushes it with a tap action that opens
 * WidgetPreferencesActivity. The fields data, colors, minTotalValue, inflater and resources hold
 * the working state of the widget being drawn, so the helpers only work inside an onUpdate pass.
 * ACTION_UPDATE broadcasts and size changes both lead to onUpdate.
 */
package com.telvofen.time.widget.provider;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import com.telvofen.time.R;
import com.telvofen.time.activity.WidgetPreferencesActivity;
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.ui.view.chart.LinechartView;
import com.telvofen.time.ui.view.chart.StatisticChartView;
import com.telvofen.time.widget.model.StatisticWidgetInfo;
import com.telvofen.time.widget.model.WidgetDataManager;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

public class StatisticWidgetProvider extends AppWidgetProvider {

    /**
     * Values of the widget being drawn. setData sets them, and onUpdate may extend them with one
     * padding slot.
     */
    private float[] data;
    /**
     * ARGB colours by position, taken from LinechartView according to the data category.
     */
    private int colors[];
    private LayoutInflater inflater;
    private Resources resources;

    public static final String ACTION_WIDGET_CONFIGURE = "ConfigureWidget";
    private static final int CHART_PADDING_DP = 20;
    private static final int CHART_HEIGHT_DP = 20;
    public static final String ACTION_UPDATE = "telvofen.widget.action.APPWIDGET_UPDATE";
    /**
     * Denominator for the bar widths. Each period case sets it to the period's minimum, and it is
     * raised to the actual sum when that sum is larger.
     */
    private float minTotalValue = 8;

    @Override
    public void onReceive(Context context, Intent intent) {

        // The custom action redraws every instance of this provider; any other action goes through
        // the standard dispatch.
        if (ACTION_UPDATE.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, StatisticWidgetProvider.class)));
        } else {
            super.onReceive(context, intent);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Kept in fields so that createChartView, setBackground and loadBitmapFromView can use
        // them.
        resources = context.getResources();
        inflater = LayoutInflater.from(context);

        for (int wid : appWidgetIds) {
            Log.d("LOG", "Widget id: " + wid);
            LocalDate today = LocalDate.now();
            // The host's maximum width in dp, converted to pixels. Bundle.getInt returns 0 when
            // the option is absent.
            float chartSize = appWidgetManager.getAppWidgetOptions(wid).getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            chartSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, chartSize, resources.getDisplayMetrics());
            float paddingPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CHART_PADDING_DP, resources.getDisplayMetrics());
            // A widget with no reported width is skipped for this pass.
            if (chartSize == 0) {
                continue;
            }

            // A widget without saved settings is drawn with the StatisticWidgetInfo defaults.
            StatisticWidgetInfo widgetInfo = WidgetDataManager.getWidgetInfo(wid, context);
            if (widgetInfo == null) {
                widgetInfo = StatisticWidgetInfo.getDefault();
            }

            List<StatisticChartView.StatisticPageData> pageDatas = new ArrayList<>();
            PreferencesManager preferencesManager = new PreferencesManager(context);
            ServerCapabilitiesDataProvider serverCapabilitiesDataProvider = new ServerCapabilitiesDataProvider(preferencesManager);
            boolean singleInterval = serverCapabilitiesDataProvider.getServerCapabilitiesData().isSingleInterval();
            String cap = "";
            // The minimums are 8 for a day, 40 for a week and 160 for a month, so a sparse period
            // draws a partly filled bar.
            switch (widgetInfo.getPeriod()) {
                //Daily
                case 0:
                    minTotalValue = 8;
                    pageDatas = ServiceManager.getEntryService().getStatisticPageData(today, today, singleInterval);
                    cap = "Today";
                    break;
                //Weekly
                case 1:
                    minTotalValue = 40;
                    LocalDate startWeekDate = DateUtils.getStartDateOfWeek(today);
                    // plusDays(6) makes seven days inclusive, starting from the DateUtils week
                    // start.
                    LocalDate endWeekDate = startWeekDate.plusDays(6);
                    pageDatas = ServiceManager.getEntryService().getStatisticPageData(startWeekDate, endWeekDate, singleInterval);
                    cap = "Week";
                    break;
                //Monthly
                case 2:
                    minTotalValue = 40*4;
                    cap = "Month";
                    LocalDate startMonthDate = today.withDayOfMonth(1);
                    // Covers the whole current month, e.g. day 1 to day 30 in a 30-day month.
                    LocalDate endMonthDate = today.dayOfMonth().withMaximumValue();
                    pageDatas = ServiceManager.getEntryService().getStatisticPageData(startMonthDate, endMonthDate, singleInterval);
                    break;
            }
            // The category indexes the returned page list and must be below its size. Category 1
            // also picks the billable colours.
            final int dataCategory = widgetInfo.getDataCategory();
            setData(pageDatas.get(dataCategory).getData());
            if (dataCategory == 1) {
                colors = LinechartView.CATEGORY_BILLABLE_COLORS;
            } else {
                colors = LinechartView.CATEGORY_RELEASE_COLORS;
            }
            float sum = getActualMax(data);
            boolean appendLastItem;
            // Weekly example: values [10, 10, 5] sum to 25, which is below 40, so data becomes
            // [10, 10, 5, 15] and the last slot pads the bar to full width. If the sum is 50
            // instead, minTotalValue becomes 50, nothing is appended and the three segments fill
            // the width.
            if (minTotalValue < sum) {
                minTotalValue = sum;
                appendLastItem = false;
            } else {
                final int dataLength = data.length;
                final int dataWithFreeLength = dataLength + 1;
                final float[] safeSampleData = new float[dataWithFreeLength];
                System.arraycopy(data, 0, safeSampleData, 0, dataLength);
                safeSampleData[dataWithFreeLength - 1] = minTotalValue - sum;

                data = safeSampleData;
                appendLastItem = true;
            }
            // Removes the padding on both sides. For example, 300 px with 20 dp at density 2 (40
            // px per side) leaves 220 px.
            chartSize -= paddingPx * 2;

            View view = createChartView(chartSize, appendLastItem);
            Bitmap bmp = loadBitmapFromView(view, (int) chartSize);
            RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_statistic_layout);
            remoteView.setImageViewBitmap(R.id.img, bmp);
            remoteView.setTextViewText(R.id.tv_caption, cap);
            // The total always comes from the first page, whichever category is charted.
            remoteView.setTextViewText(R.id.tv_total_time, pageDatas.get(0).getTotalValue());

            // The background colour from the widget settings is applied by invoking
            // setBackgroundColor through the RemoteViews.
            remoteView.setInt(R.id.widget_statistic_container, "setBackgroundColor", widgetInfo.getBackground());
            remoteView.setTextViewText(R.id.tv_left_time, getValue(0));
            remoteView.setTextViewText(R.id.tv_center_time, getValue(1));
            remoteView.setTextViewText(R.id.tv_right_time, getValue(2));
            Intent settingsIntent = new Intent(context, WidgetPreferencesActivity.class);
            settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
            settingsIntent.setAction(ACTION_WIDGET_CONFIGURE);
            // The time-based data URI makes the intent distinct under Intent.filterEquals. With
            // request code 0 and FLAG_UPDATE_CURRENT, each widget then gets its own PendingIntent,
            // and one widget's id extra does not replace another's.
            settingsIntent.setData(Uri.parse("tel:/" + (int) System.currentTimeMillis()));
            PendingIntent pendingSettingsIntent = PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteView.setOnClickPendingIntent(R.id.widget_statistic_container, pendingSettingsIntent);
            settingsIntent.setAction(ACTION_WIDGET_CONFIGURE);
            appWidgetManager.updateAppWidget(wid, remoteView);
        }

    }

    @SuppressLint("NewApi")
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                          Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Bar widths depend on the maximum width, so a size change redraws just this widget.
        onUpdate(context, appWidgetManager, new int[] {appWidgetId});
    }

    /**
     * RemoteViews cannot hold the inflated view, so it is laid out offscreen and drawn into an
     * ARGB_8888 bitmap. The bitmap is width px wide and as tall as CHART_PADDING_DP converted to
     * pixels.
     */
    public Bitmap loadBitmapFromView(View v, int width) {
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CHART_PADDING_DP, resources.getDisplayMetrics());
        Log.d("LOG", "Width: " + width + " Height: " + height);
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getLayoutParams().width, View.MeasureSpec.EXACTLY), View.MeasureSpec
                .makeMeasureSpec(v.getLayoutParams().height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Offsets any scroll so the content draws from the bitmap's origin.
        c.translate(-v.getScrollX(), -v.getScrollY());
        v.draw(c);
        return b;
    }

    /**
     * Returns the sum of all values, e.g. [2, 3, 1.5] gives 6.5.
     */
    private float getActualMax(float[] data) {
        float sum = 0;
        for (int i = 0; i < data.length; i++) {
            sum += data[i];
        }
        return sum;
    }

    @SuppressLint("NewApi")
    private void setBackground(View view, int position, int color, boolean appendLastItem) {
        // A corner radius of 10 dp. LinechartView picks the rounding from whether the position is
        // first or last in data; appendLastItem tells it that a padding slot follows.
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        Drawable gd = LinechartView.getBackground((int) radius, color, LinechartView.isFirstItem(data, position), LinechartView.isLastItem(data,
                position, appendLastItem));
        view.setBackground(gd);
    }

    private View createChartView(float chartSize, boolean appendLastItem) {
        View view = inflater.inflate(R.layout.widget_statistic_chart, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) chartSize, LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        LinearLayout item1 = (LinearLayout) view.findViewById(R.id.item1);
        LinearLayout item2 = (LinearLayout) view.findViewById(R.id.item2);
        LinearLayout item3 = (LinearLayout) view.findViewById(R.id.item3);
        LinearLayout item4 = (LinearLayout) view.findViewById(R.id.item4);
        // Each segment is chartSize × value ÷ minTotalValue, e.g. 220 px × 10 ÷ 40 = 55 px.
        item1.getLayoutParams().width = (int) (chartSize * data[0] / minTotalValue);
        item2.getLayoutParams().width = (int) (chartSize * data[1] / minTotalValue);
        item3.getLayoutParams().width = (int) (chartSize * data[2] / minTotalValue);
        // The fourth item is sized only when a padding slot exists, and it gets no background
        // here.
        if (appendLastItem) {
            item4.getLayoutParams().width = (int) (chartSize * data[3] / minTotalValue);
        }
        setBackground(item1, 0, colors[0], appendLastItem);
        setBackground(item2, 1, colors[1], appendLastItem);
        setBackground(item3, 2, colors[2], appendLastItem);
        return view;
    }

    private SpannableStringBuilder getValue(int position) {
        // Non-positive values show "-". Others use float's default string form, e.g. 7.5f shows
        // "7.5".
        String timeValue = data[position] <= 0 ? "-" : "" + data[position];
        // The colours are ARGB values (LinechartView's category colours): the RGB hex for the font tag.
        String color = String.format("%06X", colors[position] & 0xFFFFFF);
        // The value is wrapped in a font tag so its text takes the same colour as its bar segment.
        return new SpannableStringBuilder(Html.fromHtml("<font color='#" + color + "'>" + timeValue
                + "</font>"));
    }

    /**
     * Replaces data with a new array of the same length, each long amount converted through
     * DateUtils.getFloatFromAmount.
     */
    public void setData(long dataLong[]) {
        float data[] = new float[dataLong.length];

        for (int i = 0; i < dataLong.length; i++) {
            data[i] = DateUtils.getFloatFromAmount(dataLong[i]);
        }

        this.data = data;
    }

}
