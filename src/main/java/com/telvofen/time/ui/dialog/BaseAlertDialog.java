/*
 * Alert dialog built from an optional title, message and custom view. Once the dialog is created,
 * its title text and title divider are tinted with the app's dialog title color.
 */
package com.telvofen.time.ui.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telvofen.time.ui.R;

public class BaseAlertDialog extends AlertDialog
{

   protected BaseAlertDialog(Context context, String title, String message, View view, boolean cancelable)
   {
      super(context);
      // A null or empty title or message is skipped, so the dialog is built without it.
      if (!TextUtils.isEmpty(title))
      {
         setTitle(title);
      }
      if (!TextUtils.isEmpty(message))
      {
         setMessage(message);
      }
      if (view!=null)
      {
         setView(view);
      }
      // This flag only governs touches outside the dialog, and newInstance always passes false.
      setCanceledOnTouchOutside(cancelable);

   }


   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Runs after super.onCreate, which installs the dialog layout that findViewById searches.
      setDialogStyle(getContext());
   }

   private static final String TITLE_IDENTIFIER = "alertTitle";
   private static final String DIVIDER_IDENTIFIER = "titleDivider";

   protected void setDialogStyle(Context context)
   {
      Resources res = context.getResources();
      int color = res.getColor(R.color.dialog_title_color);
      // The views are looked up by the platform's own id names, and whichever view is not found is
      // left unstyled.
      int titleId = res.getIdentifier(TITLE_IDENTIFIER, "id", "android");
      View v = findViewById(titleId);
      if (v != null)
      {
         ((TextView) v).setTextColor(color);
      }
      int titleDividerId = res.getIdentifier(DIVIDER_IDENTIFIER, "id", "android");
      v = findViewById(titleDividerId);
      if (v != null)
      {
         v.setBackgroundColor(color);
      }
   }


   public static BaseAlertDialog newInstance(Context context, String title, String message, View view)
   {
      return new BaseAlertDialog(context,title,message,view, false);
   }
}
