/*
 * Lets the user type a duration on an on-screen keypad and hands it back in seconds. At setup the
 * display mode is fixed from settings: hours:minutes, decimal hours with one digit, or decimal
 * hours with two digits. Digit and separator presses go through canAppendText, and quick-add
 * buttons go through one of the two addTime overloads. Any input that breaks the format or passes
 * getMaxTime, the hours still free for the day, shakes the display instead; that limit comes from
 * totalDayTime and mIsNegative. The value lives only as text in tvTime, which getTime parses back
 * to seconds, and firstTime decides whether the next digit replaces or extends that text.
 */
package com.telvofen.time.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.icon.IconicFontDrawable;
import com.telvofen.time.ui.icon.Icons;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

import org.apache.log4j.Logger;
import org.joda.time.Duration;

public class NumpadView extends LinearLayout implements View.OnClickListener
{
    private static final Logger LOG = Logger.getLogger(NumpadView.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());
    
    /**
     * Values of currentMode: MODE_HHMM shows hours:minutes, MODE_TENTH_ONLY one decimal digit of
     * hours, and MODE_DEFAULT two decimal digits.
     */
    public static final int MODE_HHMM = 0;
    public static final int MODE_TENTH_ONLY = 1;
    public static final int MODE_DEFAULT = 2;

    /**
     * Uses the pattern 0.0 in tenth-only mode and 0.00 otherwise, with default-locale symbols; it
     * both parses the decimal display text and formats the results of the quick-add buttons.
     */
    private DecimalFormat mDecimalFormat;
    private String mDecimalSeparator;

    // Maximum hours for negative entries
    private final int MAX_NEGATIVE_HOURS = 24;

    /**
     * Keys that onClick passes to btnAddClick to pick each quick-add button's step; the step
     * itself depends on currentMode.
     */
    private final String BTN_ADD_01 = "01";
    private final String BTN_ADD_10 = "10";
    private final String BTN_ADD_25 = "25";
    private final String BTN_ADD_50 = "50";
    private final String BTN_ADD_1 = "1";

    /**
     * Container around the display that is shaken when input is refused.
     */
    private LinearLayout timeLayout;
    /**
     * Holds the entered value only as text; getTime, canAppendText and both addTime overloads
     * re-parse it on each call.
     */
    private TextView tvTime;

    private Animation shakeAnimation;

    /**
     * Inverse of the dirty flag for the digits on the display
     */
    private boolean firstTime = true;

    /**
     * Fixed once in setup; the hours:minutes setting wins over the tenth-only setting when both
     * are on.
     */
    private int currentMode;

    /**
     * Time already booked for the day, in seconds as getTimeInHours reads it; a negative value
     * counts toward the 24-hour limit for negative entries in getMaxTime.
     */
    private long totalDayTime = 0;
    /**
     * Sign of the entry; the display always shows the magnitude, and this flag only changes which
     * limit getMaxTime applies.
     */
    private boolean mIsNegative;

    /**
     * Starts at zero with no booked day time and a positive sign, so the limit is the full day
     * maximum from settings.
     */
    public NumpadView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setup(context, 0);
    }

    /**
     * Creates the numpad with an initial time and the total time of the day
     */
    public NumpadView(Context context, AttributeSet attrs, long time, long totalDayTime, boolean isNegative)
    {
        super(context, attrs);
        this.mIsNegative = isNegative;
        this.totalDayTime = totalDayTime;
        setup(context, time);
    }

    /**
     * Returns the number of hours that can still be added this day
     */
    private double getMaxTime()
    {
        double maxHours;
        // A negative entry on a day already below zero may reach 24 hours below zero in total:
        // with totalDayTime -7200 the limit is 24 + (-2) = 22 hours. Otherwise the booked hours
        // are subtracted from the day maximum, or from 24 for a negative entry: with a day maximum
        // of 10 and 28800 seconds booked, 10 - 8 = 2 hours remain.
        if (totalDayTime < 0 && mIsNegative)
        {
            maxHours = MAX_NEGATIVE_HOURS + getTimeInHours(totalDayTime);
        }
        else
        {
            maxHours = (!mIsNegative ? SettingsService.getDayMaxHours() : MAX_NEGATIVE_HOURS) - getTimeInHours(totalDayTime);
        }
        // Clamped so a day already past its limit leaves 0 rather than a negative allowance.
        return maxHours >= 0 ? maxHours : 0;
    }

    /**
     * Order matters here: the mode must be known before the format pattern, separator and button
     * labels are chosen, and tvTime must be looked up before setTime shows the starting value.
     */
    @SuppressLint("NewApi")
    private void setup(Context context, long time)
    {

        if (SettingsService.displayTimeInHHMM())
            currentMode = MODE_HHMM;
        else if (SettingsService.displayTenthOnly())
            currentMode = MODE_TENTH_ONLY;
        else
            currentMode = MODE_DEFAULT;

        if (currentMode == MODE_TENTH_ONLY)
        {
            mDecimalFormat = new DecimalFormat("0.0");
        }
        else
        {
            mDecimalFormat = new DecimalFormat("0.00");
        }

        // Localized decimal separator for printing numbers
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        mDecimalFormat.setDecimalFormatSymbols(symbols);
        // Taken from the same symbols as the format, so the separator key, the split in
        // canAppendText and parsing all use one character.
        mDecimalSeparator = String.valueOf(symbols.getDecimalSeparator());
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root adds the layout's views as children of this view and returns
        // this view, so the lookups below search them.
        View view = inflater.inflate(R.layout.dialog_time_numpad_layout, this);

        view.findViewById(R.id.btn_0).setOnClickListener(this);
        view.findViewById(R.id.btn_1).setOnClickListener(this);
        view.findViewById(R.id.btn_2).setOnClickListener(this);
        view.findViewById(R.id.btn_3).setOnClickListener(this);
        view.findViewById(R.id.btn_4).setOnClickListener(this);
        view.findViewById(R.id.btn_5).setOnClickListener(this);
        view.findViewById(R.id.btn_6).setOnClickListener(this);
        view.findViewById(R.id.btn_7).setOnClickListener(this);
        view.findViewById(R.id.btn_8).setOnClickListener(this);
        view.findViewById(R.id.btn_9).setOnClickListener(this);

        TextView btnClear = (TextView) view.findViewById(R.id.btn_clear);
        btnClear.setOnClickListener(this);
        btnClear.setText(TranslationService.getTranslation(Translations.NUMPAD_BTN_CLEAR));

        view.findViewById(R.id.btn_backspace).setOnClickListener(this);

        IconicFontDrawable iconFontDrawable = new IconicFontDrawable(context);
        iconFontDrawable.setIcon(Icons.BACKSPACE);
        iconFontDrawable.setIconColor(getContext().getResources().getColor(R.color.numpad_button_text_color));
        ImageButton btnBackspace = (ImageButton) view.findViewById(R.id.btn_backspace_image);
        btnBackspace.setImageDrawable(iconFontDrawable);

        TextView btnAdd01 = (TextView) view.findViewById(R.id.btn_add_01);
        btnAdd01.setOnClickListener(this);
        TextView btnAdd10 = (TextView) view.findViewById(R.id.btn_add_10);
        btnAdd10.setOnClickListener(this);
        TextView btnAdd25 = (TextView) view.findViewById(R.id.btn_add_25);
        btnAdd25.setOnClickListener(this);
        TextView btnAdd50 = (TextView) view.findViewById(R.id.btn_add_50);
        btnAdd50.setOnClickListener(this);
        TextView btnAdd1 = (TextView) view.findViewById(R.id.btn_add_1);
        btnAdd1.setOnClickListener(this);

        Button btnColon = (Button) view.findViewById(R.id.btn_colon);

        if (currentMode == MODE_HHMM)
        {
            btnAdd01.setText(R.string.numpad_btn_add_01_hhmm);
            btnAdd1.setText(R.string.numpad_btn_add_1_hhmm);
            btnAdd10.setText(R.string.numpad_btn_add_10_hhmm);
            btnAdd25.setText(R.string.numpad_btn_add_25_hhmm);
            btnAdd50.setText(R.string.numpad_btn_add_50_hhmm);
        }
        else if (currentMode == MODE_TENTH_ONLY)
        {
            // The resource labels use a dot, which is swapped for the locale separator; the
            // hours:minutes labels above are used as they are.
            btnAdd1.setText(getResources().getString(R.string.numpad_btn_add_1_tenth).replace(".", getSeparator()));
            btnAdd50.setText(getResources().getString(R.string.numpad_btn_add_50_tenth).replace(".", getSeparator()));
            btnAdd25.setText(getResources().getString(R.string.numpad_btn_add_25_tenth).replace(".", getSeparator()));
            btnAdd10.setText(getResources().getString(R.string.numpad_btn_add_10_tenth).replace(".", getSeparator()));
            btnAdd01.setText(getResources().getString(R.string.numpad_btn_add_01_tenth).replace(".", getSeparator()));
        }
        else
        {
            btnAdd1.setText(getResources().getString(R.string.numpad_btn_add_1).replace(".", getSeparator()));
            btnAdd50.setText(getResources().getString(R.string.numpad_btn_add_50).replace(".", getSeparator()));
            btnAdd25.setText(getResources().getString(R.string.numpad_btn_add_25).replace(".", getSeparator()));
            btnAdd10.setText(getResources().getString(R.string.numpad_btn_add_10).replace(".", getSeparator()));
            btnAdd01.setText(getResources().getString(R.string.numpad_btn_add_01).replace(".", getSeparator()));
        }

        // The same key types ':' in hours:minutes mode and the decimal separator otherwise.
        btnColon.setText(getSeparator());
        btnColon.setOnClickListener(this);

        shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);

        timeLayout = (LinearLayout) view.findViewById(R.id.time_layout);
        TextView tvHr = (TextView) view.findViewById(R.id.tv_hour_short);
        // The leading space keeps the hour unit apart from the number.
        tvHr.setText(" " + TranslationService.getTranslation(Translations.HOUR_SHORT));

        tvTime = (TextView) view.findViewById(R.id.tv_time);
        // The starting value is shown while firstTime stays true, so the first digit typed
        // replaces it instead of extending it.
        setTime(time);
    }

    public void setTime(long seconds)
    {
        // Only the magnitude is shown; the sign stays in mIsNegative. The text format follows the
        // display-mode setting.
        tvTime.setText(DateUtils.getDateStringFromLong(Math.abs(seconds), SettingsService.getDisplayTimeMode()));
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches by view id: digit keys go to numBtnClick, quick-add keys to btnAddClick with
        // their key, and separator, clear and backspace to their own handlers.
        if (v.getId() == R.id.btn_0)
        {
            // Ignored when the display is exactly 0, so a second leading zero can't be typed.
            if (!tvTime.getText().toString().equals("0"))
                numBtnClick("0");
        }
        else if (v.getId() == R.id.btn_1)
        {
            numBtnClick("1");
        }
        else if (v.getId() == R.id.btn_2)
        {
            numBtnClick("2");
        }
        else if (v.getId() == R.id.btn_3)
        {
            numBtnClick("3");
        }
        else if (v.getId() == R.id.btn_4)
        {
            numBtnClick("4");
        }
        else if (v.getId() == R.id.btn_5)
        {
            numBtnClick("5");
        }
        else if (v.getId() == R.id.btn_6)
        {
            numBtnClick("6");
        }
        else if (v.getId() == R.id.btn_7)
        {
            numBtnClick("7");
        }
        else if (v.getId() == R.id.btn_8)
        {
            numBtnClick("8");
        }
        else if (v.getId() == R.id.btn_9)
        {
            numBtnClick("9");

        }
        else if (v.getId() == R.id.btn_add_01)
        {
            btnAddClick(BTN_ADD_01);
        }
        else if (v.getId() == R.id.btn_add_10)
        {
            btnAddClick(BTN_ADD_10);
        }
        else if (v.getId() == R.id.btn_add_25)
        {
            btnAddClick(BTN_ADD_25);
        }
        else if (v.getId() == R.id.btn_add_50)
        {
            btnAddClick(BTN_ADD_50);
        }
        else if (v.getId() == R.id.btn_add_1)
        {
            btnAddClick(BTN_ADD_1);
        }
        else if (v.getId() == R.id.btn_colon)
        {
            btnColonClick();
        }
        else if (v.getId() == R.id.btn_clear)
        {
            btnClearClick();
        }
        else if (v.getId() == R.id.btn_backspace)
        {
            btnBackspaceClick();
        }

    }

    private void btnBackspaceClick()
    {
        String displayText = tvTime.getText().toString();
        if (!TextUtils.isEmpty(displayText))
        {
            // Removes one character, whether it was typed or is part of a formatted starting
            // value, and marks the entry as edited.
            displayText = displayText.substring(0, displayText.length() - 1);
            tvTime.setText(displayText);
            firstTime = false;
        }
        // Emptying the display resets it to a formatted zero and to the untouched state, so the
        // next digit starts a fresh entry.
        if (TextUtils.isEmpty(displayText))
        {
            setTime(0);
            firstTime = true;
        }
    }

    private void btnClearClick()
    {
        // Marking the entry untouched makes the next digit replace the zero instead of following
        // it.
        setTime(0);
        firstTime = true;
    }

    private void btnColonClick()
    {
        String separator = getSeparator();

        // On an untouched display the separator starts a new entry: 0 and the separator, or 00
        // when the hours:minutes setting is on. The shown value is discarded.
        if (firstTime)
        {
            firstTime = false;
            StringBuilder str = new StringBuilder("0");
            if (SettingsService.displayTimeInHHMM())
            {
                str.append("0");
            }
            str.append(getSeparator());
            tvTime.setText(str);
        }
        else if (canAppendText(tvTime.getText().toString(), separator, separator))
        {
            tvTime.setText(tvTime.getText() + separator);
        }
        else
        {
            shakeTvTime();
        }
    }

    private String getSeparator()
    {
        // Hours:minutes mode uses ':' whatever the locale.
        return (currentMode == MODE_HHMM) ? ":" : mDecimalSeparator;
    }

    private void btnAddClick(String type)
    {
        long seconds = 0;
        double hours = 0;
        // Each key has one step per mode: the 25 key adds 15 minutes in hours:minutes mode, 0.25
        // hours in default mode and 0.5 hours in tenth-only mode. The long amounts are
        // milliseconds, because Duration.plus(long) adds milliseconds.
        switch (type)
        {
        case BTN_ADD_01:
            seconds = 60 * 1000;
            hours = currentMode == MODE_DEFAULT ? 0.01 : 0.1;
            break;
        case BTN_ADD_10:
            seconds = 6 * 60 * 1000;
            hours = currentMode == MODE_DEFAULT ? 0.1 : 0.3;
            break;
        case BTN_ADD_25:
            seconds = 15 * 60 * 1000;
            hours = currentMode == MODE_DEFAULT ? 0.25 : 0.5;
            break;
        case BTN_ADD_50:
            seconds = 30 * 60 * 1000;
            hours = currentMode == MODE_DEFAULT ? 0.5 : 0.8;
            break;
        case BTN_ADD_1:
            seconds = 60 * 60 * 1000;
            hours = 1;
            break;
        }

        // Only one of the two amounts is used, by the addTime overload that matches the mode.
        if (currentMode == MODE_HHMM)
            addTime(seconds);
        else
            addTime(hours);
    }

    private void numBtnClick(String number)
    {
        String separator = getSeparator();

        if (firstTime)
        {
            // An untouched display is checked as if empty, so the digit replaces the starting
            // value rather than being appended to it.
            if (canAppendText("", number, separator))
            {
                firstTime = false;
                tvTime.setText(number);
            }
            else
            {
                shakeTvTime();
            }
        }
        else
        {
            if (canAppendText(tvTime.getText().toString(), number, separator))
            {
                tvTime.setText(tvTime.getText() + number);
            }
            else
            {
                shakeTvTime();
            }
        }
    }

    private void shakeTvTime()
    {
        // The animation only signals a refused key; the text is left as it was.
        timeLayout.startAnimation(shakeAnimation);
    }

    /**
     * Decides whether appendingText may follow previousText. With a separator present: a second
     * separator is refused, only 0 may follow once the shown value meets the limit, minutes are
     * held to two digits below 60, and tenth-only mode allows one decimal digit. Without one, the
     * whole-hour part is held to two digits whose value must not pass getMaxTime.
     */
    private boolean canAppendText(String previousText, String appendingText, String separator)
    {
        if (previousText.contains(separator))
        {
            if (appendingText.equals(separator))
                return false;

            // getTime reads the display as it is before the append; at or over the limit only a 0
            // is accepted, which leaves the value unchanged.
            Long time = getTime();
            if (time != null)
            {
                if (getTimeInHours(time) >= getMaxTime())
                {
                    if (!appendingText.equals("0"))
                        return false;
                }
            }

            // The separator is escaped because split takes a regular expression, where '.' would
            // match any character. Trailing empty parts are dropped, so 1: splits into one part
            // while :5 splits into two.
            String[] strArr = previousText.split("\\" + separator);
            // First minute digit: 6 to 9 are refused, because minutes never start with more than
            // 5.
            if (strArr.length < 2 && currentMode == MODE_HHMM)
            {
                if (appendingText.length() == 1 && Integer.valueOf(appendingText) > 5)
                    return false;
            }
            // Second minute digit: the two digits together must stay below 60, so 5 then 9 passes
            // on to the limit check below.
            if (strArr.length == 2 && strArr[1].length() == 1 && currentMode == MODE_HHMM)
            {
                String temp = strArr[1] + appendingText;
                if (Integer.valueOf(temp) >= 60)
                {
                    return false;
                }
            }

            else if (strArr.length == 2 && strArr[1].length() == 2)
                return false;

            else if (strArr.length == 2 && strArr[1].length() == 1 && currentMode == MODE_TENTH_ONLY)
            {
                // The branch above refuses a third digit after the separator in every mode; this
                // one refuses a second digit in tenth-only mode.
                return false;
            }

            // The value after appending must not pass the hours still free in the day.
            String candidate = previousText + appendingText;
            // Stays 0 if parsing fails, so an unparsable candidate passes the limit check below.
            double newHours = 0;
            if (currentMode == MODE_HHMM)
            {
                // The text is completed by formatDFTimeText before parsing, so 1:5 is read as
                // 1:50.
                newHours = getTimeInHours(DateUtils.getTimeFromNumpadString(formatDFTimeText(candidate)).getMillis() / 1000);
            }
            else
            {
                try
                {
                    newHours = mDecimalFormat.parse(candidate).doubleValue();
                }
                catch (ParseException e)
                {
                    LOG.error(candidate);
                }
            }
            // Example: with 2 hours free, 1:5 plus 9 gives 1:59, about 1.98 hours, and passes;
            // with 1.5 hours free it is refused.
            if (newHours > getMaxTime())
                return false;

        }
        else
        {
            // No separator yet, so this is the whole-hour part: with 10 hours free, 1 then 2 gives
            // 12 and is refused, while 1 then 0 passes.
            if (previousText.length() < 2 && !appendingText.equals(separator))
            {
                if (Integer.valueOf(previousText + appendingText) > getMaxTime())
                    return false;
            }

            // A third hour digit is never accepted; only the separator may follow two digits.
            if (previousText.length() == 2 && !appendingText.equals(separator))
                return false;

        }

        return true;
    }

    private void addTime(long seconds)
    {
        // The text is completed before parsing, so partial entries such as 1: or :3 read as 1:00
        // and 0:30.
        Duration currentDuration = DateUtils.getTimeFromNumpadString(formatDFTimeText(tvTime.getText().toString()));
        Duration additionDuration = currentDuration.plus(seconds);
        // Compared in whole seconds against the free hours: with 1:50 shown and the 15-minute key,
        // the sum is 2:05, 7500 seconds, which is accepted only when about 2.08 hours or more are
        // free.
        if (additionDuration.getStandardSeconds() > getMaxTime() * 3600)
            shakeTvTime();
        else
        {
            tvTime.setText(DateUtils.getDateStringFromLong(additionDuration.getStandardSeconds(), SettingsService.getDisplayTimeMode()));
            firstTime = false;
        }
    }

    /**
     * Completes partial hours:minutes text: 5 and 5: both become 5:00, :3 becomes 00:30, and a
     * single minute digit counts as tens, so 1:5 becomes 1:50. Empty text, a lone ':' or '-'
     * become 00:00.
     */
    private String formatDFTimeText(String time)
    {
        String text = time;

        if (!text.isEmpty() && !text.equals(":") && !text.equals("-"))
        {
            if (!text.contains(":"))
            {
                text += ":00";
            }
            else if (text.endsWith(":"))
            {
                text += "00";
            }
            else if (text.startsWith(":"))
            {
                text = "00" + text;
            }
            int startIndex = text.length() - 2;
            startIndex = startIndex < 0 ? 0 : startIndex;
            // check if add a zero
            if (startIndex > 0)
            {
                // A colon in the second-to-last place means there is only one minute digit, so a
                // trailing 0 is added.
                if (text.charAt(startIndex) == ':')
                {
                    text += "0";
                }
            }
        }
        else
        {
            text = "00:00";
        }

        return text;
    }

    private void addTime(double hours)
    {
        final String displayedText = tvTime.getText().toString();
        double newValue;
        // An empty display or a lone separator counts as zero instead of being parsed.
        if (displayedText.isEmpty() || displayedText.equals(getSeparator()))
        {
            newValue = 0;
        }
        else
        {
            try
            {
                newValue = mDecimalFormat.parse(displayedText).doubleValue();
            }
            catch (ParseException e)
            {
                LOG.error(displayedText);
                // Unlike in canAppendText, a parse failure here is rethrown instead of being
                // treated as zero.
                throw new RuntimeException(e);
            }
        }
        newValue += hours;
        // Example in default mode: 1.25 plus the 0.5 key gives 1.75, which is shown only if at
        // least 1.75 hours are free. Tenth-only results are formatted to one decimal.
        if (Double.compare(newValue, getMaxTime()) > 0)
        {
            shakeTvTime();
        }
        else
        {
            tvTime.setText(mDecimalFormat.format(newValue));
            firstTime = false;
        }
    }

    /**
     * Converts the displayed text to seconds. Hours:minutes text goes through formatDFTimeText and
     * a Duration. Decimal hours are multiplied by 3600 and truncated, so 1.25 gives 4500 and 0.01
     * gives 36. The sign is not applied; it is read separately through isNegative.
     */
    public Long getTime()
    {
        if (currentMode == MODE_HHMM)
        {
            return DateUtils.getTimeFromNumpadString(formatDFTimeText(tvTime.getText().toString())).getMillis() / 1000;
        }

        else
        {
            String displayedText = tvTime.getText().toString();

            double retValue;
            // An empty display or a lone separator counts as zero.
            if (displayedText.length() == 0 || displayedText.equalsIgnoreCase(String.valueOf(mDecimalFormat.getDecimalFormatSymbols().getDecimalSeparator())))
            {
                retValue = 0;
            }
            else
            {
                try
                {
                    retValue = mDecimalFormat.parse(displayedText).doubleValue();
                }
                catch (ParseException e)
                {
                    throw new RuntimeException(e);
                }
            }

            return (long) (retValue * 3600);
        }
    }

    /**
     * Dirty means the entry was edited, the inverse of firstTime.
     */
    public boolean getDirtyFlag()
    {
        return !firstTime;
    }

    /**
     * Passing false makes the next digit replace the display.
     */
    public void setDirtyFlag(boolean isDirty)
    {
        this.firstTime = !isDirty;
    }

    public String getText()
    {
        return tvTime.getText().toString();
    }

    /**
     * Sets raw text without checks and without changing the edited state; in decimal modes getTime
     * throws if the text can't be parsed.
     */
    public void setText(String text)
    {
        tvTime.setText(text);
    }

    /**
     * Only later checks use the new value; text already shown is not rechecked.
     */
    public void setTotalDayTime(long totalDayTime)
    {
        this.totalDayTime = totalDayTime;
    }

    public void setNegative(boolean negative)
    {
        // Changes which limit getMaxTime applies to later input only.
        this.mIsNegative = negative;
    }

    public boolean isNegative(){
        return mIsNegative;
    }

    /**
     * Converts seconds to float hours
     */
    private double getTimeInHours(long seconds)
    {
        // Example: 5400 seconds give 1.5 hours.
        double hours = seconds / (double) 3600;
        return hours;
    }

}
