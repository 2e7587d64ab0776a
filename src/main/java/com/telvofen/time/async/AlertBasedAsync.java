/*
 * Base AsyncTask that shows an optional progress dialog while it runs and routes the outcome.
 * Subclasses assign alertDialog before execution and set exception in doInBackground. On the UI
 * thread, onPostExecute dismisses the dialog and then calls onResult or onException. Cancellation
 * dismisses the dialog but calls neither. Published progress strings become the dialog title.
 */
package com.telvofen.time.async;

import android.content.Context;
import android.os.AsyncTask;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.telvofen.time.ui.dialog.lsupport.LDialogFragment;
import com.telvofen.time.ui.dialog.lsupport.ProgressLDialog;

import org.apache.log4j.Logger;

public abstract class AlertBasedAsync<Params, Result> extends AsyncTask<Params, String, Result> {
    public static final Logger LOG = Logger.getLogger(AlertBasedAsync.class);
    protected Exception exception;
    protected Context context;
    protected ProgressLDialog alertDialog;
    protected FragmentManager fragmentManager;

    public AlertBasedAsync(Context ctx, FragmentManager fragmentManager){
        this.context = ctx;
        this.fragmentManager = fragmentManager;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // onPreExecute is the only place the dialog is shown, so a dialog assigned after execute
        // starts is never displayed.
        DialogFragment dialog = alertDialog;
        if(dialog != null)
            dialog.show(fragmentManager,LDialogFragment.TAG.PROGRESS_DIALOG.name());
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        try{
            // A failure while dismissing is logged and does not stop the outcome from being
            // delivered below.
            if (alertDialog != null){
                alertDialog.dismiss();
                alertDialog = null;
            }
        } catch(Exception e){
            LOG.error("Alert dialog close exception",e);
        }

        // A stored exception selects the error path, and the result is then ignored.
        if(exception == null)
            onResult(result);
        else
            onException(exception);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        try {
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        } catch (Exception e) {
            LOG.error("Alert dialog close exception", e);
        }
    }

    protected abstract void onResult(Result result);
    protected abstract void onException(Exception e);

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Only the first value is used; publishing with no values throws
        // ArrayIndexOutOfBoundsException.
        String status = values[0];

        if(alertDialog != null)
            alertDialog.setTitle(status);
    }
}
