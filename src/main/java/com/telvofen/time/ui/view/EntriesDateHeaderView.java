/*
 * Shows a date header with previous and next arrows that steps through either a single day or a
 * seven-day range, and reports each step to a registered callback. setPeriod picks the mode: a
 * null end date means single-day mode, and otherwise the range is forced to seven days. Arrow
 * clicks move the dates by one or seven days, redraw the header text, then pass the new range to
 * DateChangedCallback. The view starts in single-day mode on today's date.
 */
package com.telvofen.time.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.ui.R;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

public class EntriesDateHeaderView extends LinearLayout implements View.OnClickListener
{

    private TextView dateHeaderTv;
    /**
     * Start of the shown range; in single-day mode it is the only date shown.
     */
    private LocalDate from;
    /**
     * End of the range, or null in single-day mode; incrementDate, decrementDate and
     * setDateHeaderText all branch on this null.
     */
    private LocalDate to;

    private DateChangedCallback callback;


    public EntriesDateHeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(context);
    }

    public EntriesDateHeaderView(Context context)
    {
        super(context);
        init(context);

    }

    public void setDateChangedCallback(DateChangedCallback callback)
    {
        this.callback = callback;
    }


    public LocalDate getFrom()
    {
        return from;
    }

    public LocalDate getTo()
    {
        return to;
    }

    public void setPeriod(LocalDate fromDate, LocalDate toDate)
    {
        from = new LocalDate(fromDate);

        if(toDate != null){

            to = new LocalDate(toDate);


            // The range always spans seven days. If from is a Sunday, the range runs forward from
            // it. Otherwise it ends on toDate, so a Wednesday start with a Friday end becomes the
            // Saturday-to-Friday range ending on toDate.
            if(from.getDayOfWeek() == DateTimeConstants.SUNDAY){
                to = from.plusDays(6);
            } else {
                from = to.plusDays(-6);
            }

        } else {
            to = null;
        }

        setDateHeaderText();
    }

    private void init(Context context)
    {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dateHeader = mInflater.inflate(R.layout.entries_date_header, this);
        dateHeaderTv = (TextView) dateHeader.findViewById(R.id.header_date_tv);

        ImageView leftDate = (ImageView) dateHeader.findViewById(R.id.btn_left_date);
        leftDate.setOnClickListener(this);

        ImageView rightDate = (ImageView) dateHeader.findViewById(R.id.btn_right_date);
        rightDate.setOnClickListener(this);

        // Starts in single-day mode on today's date, which also writes the first header text.
        setPeriod(LocalDate.now(), null);
    }

    @Override
    public void onClick(View view)
    {
        int viewId = view.getId();
        if (viewId == R.id.btn_left_date)
        {
            decrementDate();
        }
        else if (viewId == R.id.btn_right_date)
        {
            incrementDate();
        }

        // Runs for any click, but only the two arrow buttons are registered with this listener.
        setDateHeaderText();

        if(callback != null)
        {
            // The callback gets the updated range after the text is redrawn; to is null in
            // single-day mode.
            callback.onDateChanged(from, to);
        }
    }


    private void setDateHeaderText()
    {
        if(to != null && from != null)
        {
            //TODO it's not Date Format standard lines pack!
            dateHeaderTv.setText(String.format("%td %s %s - %td %s %s", from.toDate()
                    , TranslationService.getShortMonthTranslation(from.getMonthOfYear())
                    , from.getYear()
                    , to.toDate()
                    , TranslationService.getShortMonthTranslation(to.getMonthOfYear())
                    , to.getYear()));
        }
        else if(from != null)
        {
            // In single-day mode, %td prints the day of month as two digits, followed by the
            // translated short month and the year.
            dateHeaderTv.setText(String.format("%td %s %s", from.toDate()
                    , TranslationService.getShortMonthTranslation(from.getMonthOfYear())
                    , from.getYear()));
        }


    }

    private void incrementDate()
    {
        // Week mode moves the whole range by seven days; single-day mode moves only from, by one
        // day.
        if(to != null)
        {
            from = from.plusDays(7);
            to = to.plusDays(7);
        }
        else
        {
            from = from.plusDays(1);
        }
    }

    private void decrementDate()
    {
        if(to != null)
        {
            from = from.plusDays(-7);
            to = to.plusDays(-7);
        }
        else
        {
            from = from.plusDays(-1);
        }
    }



    public interface DateChangedCallback
    {
        void onDateChanged(LocalDate from, LocalDate to);
    }
}
