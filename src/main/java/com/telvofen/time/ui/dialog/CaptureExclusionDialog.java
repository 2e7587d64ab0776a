/*
 * Dialog for proposed entries that offers exclude, exclude-by-contact, delete and cancel. It
 * extends DialogWithNeutral with a fourth button whose caption is saved across recreation. The
 * factory picks the message from the entry count. It then sets or blanks the exclusion captions
 * depending on the server's capabilities, whether any entry is non-excludable and whether a
 * contact is given.
 */
package com.telvofen.time.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.telvofen.time.core.model.ServerCapabilitiesData;
import com.telvofen.time.core.model.entity.Contact;
import com.telvofen.time.core.model.entity.ProposedEntry;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.ui.dialog.lsupport.DialogWithNeutral;
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment;
import com.telvofen.time.ui.utils.CaptureUtils;

import java.util.List;

public class CaptureExclusionDialog extends DialogWithNeutral
{
	private static String ARG_MORE_CAPTION = "more_caption";

	protected String moreCaption;
	protected DialogInterface.OnClickListener moreListener = LDialogFragment.DISMISS_LISTENER;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			moreCaption = savedInstanceState.getString(ARG_MORE_CAPTION);
		}
		// With four buttons, the container is stacked vertically instead of in a row, but only if
		// the container already exists at this point.
		if (mButtonContainer != null)
		{
			mButtonContainer.setOrientation(LinearLayout.VERTICAL);
		}
	}

	@Override
	public int getTotalButtons()
	{
		// The fixed count matches the four indexes, 0 to 3, handled below.
		return 4;
	}

	// Button indexes: 0 negative, 1 positive, 2 neutral, 3 more
	@Override
	public String getButtonCaption(int which)
	{
		switch (which)
		{
			case 0:
				return negativeCaption;
			case 1:
				return positiveCaption;
			case 2:
				return neutralCaption;
			case 3:
				return moreCaption;
		}
		// An index outside 0 to 3 has no caption.
		return null;
	}

	@Override
	public DialogInterface.OnClickListener getButtonListener(int which)
	{
		switch (which)
		{
			case 0:
				return negativeListener;
			case 1:
				return positiveListener;
			case 2:
				return neutralListener;
			case 3:
				return moreListener;
		}
		// An index outside 0 to 3 falls back to the parent's listener.
		return super.getButtonListener(which);
	}



	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(ARG_MORE_CAPTION, moreCaption);
	}

	public String getMoreCaption()
	{
		return moreCaption;
	}

	public void setMoreCaption(String moreCaption)
	{
		this.moreCaption = moreCaption;
	}

	public static CaptureExclusionDialog captureExclusionDialog(ServerCapabilitiesProvider serverCapabilitiesProvider, List<ProposedEntry> proposedEntries, Contact contact)
	{
		ServerCapabilitiesData serverCapabilitiesData = serverCapabilitiesProvider.getServerCapabilitiesData();
		CaptureExclusionDialog captureExclusionDialog = new CaptureExclusionDialog();

		// One proposed entry selects the single-entry message; any other size selects the plural one.
		captureExclusionDialog.setMessage(TranslationService.getTranslation(proposedEntries.size() == 1 ? Translations.ENTRY_EDIT_MODE_DELETE_MESSAGE : Translations.ENTRIES_EDIT_MODE_DELETE_MESSAGE));

		// Exclusion captions are offered only when no entry is non-excludable and the server
		// supports at least one kind of exclusion. Otherwise the negative caption is blanked.
		if (!CaptureUtils.containtsNonExcludable(proposedEntries) &&
				  (serverCapabilitiesData.isCaptureExclusion() || serverCapabilitiesData.isCaptureContactExclusion()))
		{
			if (serverCapabilitiesData.isCaptureExclusion())
			{
				captureExclusionDialog.setNegativeCaption(TranslationService.getTranslation(Translations.BTN_EXCLUDE_CAPTION));
			}

			// Exclude-by-contact needs a contact and both capabilities. For example, with only
			// contact exclusion supported and a contact given, the negative caption is never set
			// and the positive one is blanked.
			if (contact != null && serverCapabilitiesData.isCaptureExclusion() && serverCapabilitiesData.isCaptureContactExclusion())
			{
				captureExclusionDialog.setPositiveCaption(TranslationService.getTranslation(Translations.BTN_EXCLUDE_CAPTION_BY_CONTACT));
			}
			else
			{
				captureExclusionDialog.setPositiveCaption("");
			}
		}
		else
		{
			// Only the negative caption is blanked here, and the positive caption is left unset.
			captureExclusionDialog.setNegativeCaption("");
		}

		captureExclusionDialog.setNeutralCaption(TranslationService.getTranslation(Translations.BTN_DELETE_CAPTION));

		// The cancel text goes on the fourth button, index 3, which uses moreListener.
		captureExclusionDialog.setMoreCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION));
		return captureExclusionDialog;
	}
}
