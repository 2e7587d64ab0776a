/*
 * Shows a progress bar with a message that starts as the translated please-wait text. setMessage
 * replaces the message, and setProgress turns the bar determinate with the given maximum and
 * position; until that call the bar keeps the state the layout gives it.
 */
package com.telvofen.time.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.ui.R;

public class ProgressDialogView extends LinearLayout
{
    private ProgressBar progressBar;
    private TextView progressBarMsg;

    public ProgressDialogView(Context context)
    {
        super(context);
        init(context);
    }

    public ProgressDialogView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, this);
        progressBar = (ProgressBar) view.findViewById(R.id.pb);
        progressBarMsg = (TextView) view.findViewById(R.id.pb_message_tv);
        progressBarMsg.setText(TranslationService.getTranslation(Translations.PLEASE_WAIT));
    }

    public void setMessage(String msg)
    {
        progressBarMsg.setText(msg);
    }

    public void setProgress(int progress, int total)
    {
        // Example: setProgress(3, 12) fills a quarter of the bar.
        progressBar.setIndeterminate(false);
        progressBar.setMax(total);
        progressBar.setProgress(progress);
    }
}
