/*
 * Click listener that filters the given entries by the delete-permission settings and passes the
 * rest to a callback. It removes converted entries when deleting converted entries is forbidden,
 * and released entries when deleting released entries is forbidden.
 */
package com.telvofen.time.ui.dialog;

import android.content.DialogInterface;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.settings.SettingsService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeleteEntriesDialogListener implements DialogInterface.OnClickListener
{
   private List<Entry> entriesToDelete = new ArrayList<Entry>();
   private OnDeleteEntries onDeleteEntries;

   public DeleteEntriesDialogListener(List<Entry> entriesToDelete, OnDeleteEntries onDeleteEntries)
   {
      this.entriesToDelete = entriesToDelete;
      this.onDeleteEntries = onDeleteEntries;
   }

   @Override
   public void onClick(DialogInterface dialog, int which)
   {
      boolean deleteReleasedEntriesForbidden = SettingsService.deleteReleasedEntriesForbidden();
      boolean deleteConvertedEntriesForbidden = SettingsService.deleteConvertedEntriesForbidden();

      // Removal goes through the iterator and changes the caller's own list, because the
      // constructor keeps that reference.
      for(Iterator<Entry> it = entriesToDelete.iterator(); it.hasNext();)
      {
         Entry entry = it.next();
         // && binds tighter than ||, so each flag applies only to its own entry state.
         if (deleteConvertedEntriesForbidden && entry.isConverted() || deleteReleasedEntriesForbidden && entry.isReleased())
         {
            it.remove();
         }
      }

      // When every entry has been filtered out, no callback runs and the dialog stays open.
      if (entriesToDelete.size() > 0)
      {
         if (onDeleteEntries != null)
         {
            onDeleteEntries.entriesToDelete(entriesToDelete);
         }
         dialog.dismiss();
      }
   }

   public interface OnDeleteEntries
   {
      void entriesToDelete(List<Entry> entries);
   }
}
