/*
 * Supplies the rows of a widget's list of time saver entries: onCreate and onDataSetChanged reload
 * the list from the entry template service, and getCount and getViewAt read that shared list, so
 * they rely on a load having run first. Each row is rebuilt from the entry's template (caption,
 * client, matter) and its running entry (chronometer and start/stop button). The two button icons
 * are set up once in the constructor and drawn into a fresh bitmap for every row.
 */
package com.telvofen.time.widget.factory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.telvofen.time.R;
import com.telvofen.time.core.model.TimeSaverEntry;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.model.entity.Matter;
import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.utils.IntervalsUtils;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.ui.icon.IconicFontDrawable;
import com.telvofen.time.ui.icon.Icons;
import com.telvofen.time.ui.model.NameDisplay;

import java.util.List;
import java.util.Locale;

public class TimersListWidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    private final ServerCapabilitiesProvider serverCapabilitiesProvider;
    private final String validationFormat;
    private final int timerImageViewWidth;
    private final IconicFontDrawable startTimerDrawable;
    private final IconicFontDrawable stopTimerDrawable;
    private List<TimeSaverEntry> timeSaverEntries;

    public TimersListWidgetViewsFactory(Context context) {
        this.context = context;
        PreferencesManager preferences = new PreferencesManager(context);
        serverCapabilitiesProvider = new ServerCapabilitiesDataProvider(preferences);
        // The saved display choice falls back to the name-only display, and its format string is
        // used for both the client and matter lines with two arguments: name, then identifier.
        NameDisplay nameDisplay = NameDisplay.getById(preferences.getNameDisplayId(NameDisplay.NAME_ID.getId()));
        validationFormat = nameDisplay.getFormat();
        // The height dimension is truncated to whole pixels and used for both sides of the square
        // button bitmap.
        timerImageViewWidth = (int) context.getResources().getDimension(R.dimen.timesaver_start_timer_height);
        startTimerDrawable = new IconicFontDrawable(context);
        startTimerDrawable.setIcon(Icons.START_TIMER);
        startTimerDrawable.setIconColor(context.getResources().getColor(R.color.timer_start_bg));
        stopTimerDrawable = new IconicFontDrawable(context);
        stopTimerDrawable.setIcon(Icons.STOP_TIMER);
        stopTimerDrawable.setIconColor(context.getResources().getColor(R.color.timer_stop_bg));
    }

    @Override
    public void onCreate() {
        timeSaverEntries = ServiceManager.getEntryTemplateService().getTimeSaverEntries();
    }

    @Override
    public void onDataSetChanged() {
        timeSaverEntries = ServiceManager.getEntryTemplateService().getTimeSaverEntries();
    }

    @Override
    public void onDestroy() {
        // Dropping the list after destroy means getCount must not be called again until onCreate
        // reloads it.
        timeSaverEntries = null;
    }

    @Override
    public int getCount() {
        return timeSaverEntries.size();
    }

    @Override
    public RemoteViews getViewAt(int i) {
        // Each call inflates a fresh layout, so every visibility must be set explicitly here
        // rather than carried over from an earlier row.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.list_item_timer_widget);
        final TimeSaverEntry timeSaverEntry = timeSaverEntries.get(i);
        final EntryTemplate template = timeSaverEntry.getTemplate();
        String caption = template.getCaption();

        //caption
        if(!TextUtils.isEmpty(caption)) {
            // Uppercasing uses the device locale; an empty or null caption hides the view instead.
            rv.setTextViewText(R.id.caption, caption.toUpperCase(Locale.getDefault()));
        } else {
            rv.setViewVisibility(R.id.caption, View.GONE);
        }

        // client
        Spanned clientValidationText = getSpannedHtml(validationFormat, template.getClient());
        if(!TextUtils.isEmpty(clientValidationText)) {
            rv.setTextViewText(R.id.client, clientValidationText);
        } else {
            rv.setViewVisibility(R.id.client, View.GONE);
        }

        // matter
        String matterText=null;
        if (template.getMatter() != null)  {
            // Unlike the client line, the matter text is used as plain text and is not parsed as
            // HTML; a null name becomes an empty string so the format never prints "null" for it.
            matterText = String.format(validationFormat,
                    template.getMatter().getName()!=null?template.getMatter().getName():"",
                    template.getMatter().getIdentifier());
        }

        if(!TextUtils.isEmpty(matterText)) {
            rv.setTextViewText(R.id.matter, matterText);
        } else {
            rv.setViewVisibility(R.id.matter, View.GONE);
        }

        // When neither client nor matter has text, the caption takes their place, and only if it
        // is empty too is the placeholder shown.
        if (TextUtils.isEmpty(clientValidationText) && TextUtils.isEmpty(matterText)) {
            // show caption
            if(!TextUtils.isEmpty(caption)) {
                rv.setViewVisibility(R.id.caption, View.VISIBLE);
                rv.setViewVisibility(R.id.no_any_description, View.GONE);
            } else {
                rv.setViewVisibility(R.id.no_any_description, View.VISIBLE);
            }
        } else {
            rv.setViewVisibility(R.id.no_any_description,View.GONE);
        }

        // timer and time saver state button
        Entry timer = timeSaverEntry.getEntry();
        if (timer == null) {
            // With no running entry the base is the current time and the clock is stopped, so it
            // shows zero.
            rv.setChronometer(R.id.timer, SystemClock.elapsedRealtime(), null, false);
        } else {
            boolean singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
            // The base is moved back by the elapsed seconds times 1000; for example, 90 seconds of
            // intervals plus a 30-second adjustment gives a base 120000 ms earlier, so the clock
            // reads 02:00. It ticks only while an interval is open.
            rv.setChronometer(R.id.timer,
                    SystemClock.elapsedRealtime() - 1000L * (IntervalsUtils.getTotalTimeForEntryIntervals(
                            timer.getIntervals(), singleInterval)+timer.getManualAdjustment()),
                    null,
                    timer.getOpenedInterval() != null);
        }
        // The stop icon shows only when an entry exists and has an open interval; otherwise the
        // start icon is used.
        Bitmap bitmap = getBitmapFromDrawable(timer != null && timer.getOpenedInterval() != null ?
                stopTimerDrawable: startTimerDrawable);
        rv.setImageViewBitmap(R.id.button, bitmap);
        return rv;
    }

    public Bitmap getBitmapFromDrawable(Drawable drawable) {
        // The shared drawable's bounds are reset on each call to fill the new square bitmap before
        // it is drawn.
        Bitmap bitmap = Bitmap.createBitmap(timerImageViewWidth, timerImageViewWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }


    /**
     * Formats the validation's name (empty if null) and identifier with the display format, then
     * parses the result as HTML.
     */
    private static Spanned getSpannedHtml(String validationFormat, Validation validation) {
        if (validation != null) {
            return Html.fromHtml(String.format(validationFormat,
                    validation.getName()!=null? validation.getName(): "",
                    validation.getIdentifier()));
        } else {
            return new SpannableStringBuilder();
        }
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions and hasStableIds is false, so rows are not matched across data
        // changes.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
