/*
 * Base dialog fragment that keeps a title, a message and either a layout resource id or a ready
 * view, and wraps them in a BaseAlertDialog. Callers use the setters before showing the fragment.
 * onCreate restores the title, message and layout id from saved state. onCreateDialog inflates the
 * layout when no view was set, calls the subclass's init and then builds the dialog. Only the
 * layout id survives recreation, because the view itself is never saved.
 */
package com.telvofen.time.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public abstract class BaseDialogFragment extends DialogFragment
{

   public static final String TAG = BaseDialogFragment.class.getName();

   private static final String ARG_TITLE = "title";
   private static final String ARG_MESSAGE = "message";
   private static final String ARG_VIEW_ID = "view_id";


   protected String title;
   protected String message;
   /**
    * A value of -1 means no layout id; if no view is set either, onCreate throws.
    */
   protected int viewId = -1;
   protected View view = null;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      if (savedInstanceState != null)
      {
         title = savedInstanceState.getString(ARG_TITLE);
         message = savedInstanceState.getString(ARG_MESSAGE);
         viewId = savedInstanceState.getInt(ARG_VIEW_ID);
      }
      // After recreation the view is null again, so a restored id of -1 leaves nothing to rebuild
      // the content from.
      if (viewId == -1 && view == null)
      {
         throw new IllegalStateException("You should provide view for dialog fragment");
      }
   }

   protected abstract void init();

   public void setTitle(String title)
   {
      this.title = title;
   }

   public void setMessage(String message)
   {
      this.message = message;
   }

   public void setViewId(int viewId)
   {
      this.viewId = viewId;
   }

   public void setView(View view)
   {
      this.view = view;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      if (view == null)
      {
         LayoutInflater inflater = LayoutInflater.from(getActivity());
         view = inflater.inflate(viewId, null);
      }
      // init runs after inflation, so a subclass can look up child views inside view.
      init();
      return BaseAlertDialog.newInstance(getActivity(), title, message, view);
   }

   public void showAllowingStateLoss(FragmentManager manager, String tag)
    {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        // Commits even after the host has saved its state, so the dialog may be lost on restore
        // instead of the commit throwing.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_TITLE, title);
        outState.putString(ARG_MESSAGE, message);
        outState.putInt(ARG_VIEW_ID, viewId);
    }

    public interface OnDialogDismissed {
        public void onDismiss();
    }
}
