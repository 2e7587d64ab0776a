/*
 * Creates a new entry template or edits an existing one, using the entry form of
 * EntryFormFragment. onCreate takes the template from saved state, from the arguments, or from the
 * template service as a new one. It then records three user-field snapshots that the save action
 * compares against. entryFormOnCreateView recalculates the amount from the intervals, fills the
 * form and lets a swipe clear the client or matter. The options menu offers save, delete for
 * existing templates that are not firm-wide, and an intervals screen. Save and delete both
 * schedule a one-time sync and pop the back stack.
 */
package com.telvofen.time.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.iangclifton.android.floatlabel.FloatLabel;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.model.udf.UFResultHolder;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.IntervalsUtils;
import com.telvofen.time.core.utils.RoundingUtils;
import com.telvofen.time.core.utils.UDFUtils;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.synchronization.SyncWorkerScheduler;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment;
import com.telvofen.time.ui.dialog.lsupport.YesNoDialog;
import com.telvofen.time.ui.view.EntryForm;
import com.telvofen.time.ui.view.SwipeDismissTouchListener;

import java.util.Arrays;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Fragment responsible for creating or modifying template.
 * An existing {@link EntryTemplate} can be passed in the {@link #ARG_TEMPLATE} key of the arguments bundle;
 * otherwise a new template is created.
 */
public class CreateOrEditTemplateFragment extends EntryFormFragment {
	
	public static final String TAG_2 = CreateOrEditTemplateFragment.class.getName();
	public static final String ARG_TEMPLATE = "template";
	
	private final static Logger LOG = Logger.getLogger(TAG_2, TelvoFenLoggerFactory.getInstance());

	/**
	 * The template being edited; it is written to saved state, handed to the intervals fragment
	 * and read by the base class through getGenericEntry.
	 */
	private EntryTemplate mTemplate;
	private FloatLabel mNicknameFloatLabel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState != null)	{
			// After recreation the saved template wins over the arguments, so edits already copied
			// into it survive.
			mTemplate = (EntryTemplate) savedInstanceState.getSerializable(ARG_TEMPLATE);
			
			//attach callback again
			final YesNoDialog yesNoDialogFragment = (YesNoDialog) this.getActivity().getSupportFragmentManager().findFragmentByTag(LDialogFragment.TAG.DELETE_TEMPLATES_DIALOG.name());
			if(yesNoDialogFragment != null) {
				// The tag looked up here is the one used when the delete dialog is shown from the
				// menu.
				yesNoDialogFragment.setPositiveListener(getDeleteTemplateListener());
			}
			
		} else {
			if(getArguments() != null && getArguments().containsKey(ARG_TEMPLATE)) {
				//load existing template
				mTemplate = (EntryTemplate) getArguments().getSerializable(ARG_TEMPLATE);			
				// An existing template is refreshed through the service before it is used.
				ServiceManager.getEntryTemplateService().refreshEntryTemplate(mTemplate);			
			} else {
				//create new, empty template
				mTemplate = ServiceManager.getEntryTemplateService().getNewEntryTemplate(preferencesManager.getTimekeeperId(), preferencesManager.getOperatorId());
			}			
		}
		
		//init uf data
		ufHolder = ServiceManager.getUserFieldsService().getUserFields(mTemplate);
		// A snapshot of the user fields as loaded; new HashMap makes a shallow copy, so later
		// changes to ufHolder's map don't reach it.
		originalUserFieldsHolder = new UFResultHolder();
		originalUserFieldsHolder.setUserFields(new HashMap<>(ufHolder.getUserFields()));
		// The template's own user-field map at load time; on save it is passed to fillUserFields
		// together with the snapshot above.
		originalUserFields = UDFUtils.getUserFieldsMap(mTemplate);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(ARG_TEMPLATE, mTemplate);
	}

	@Override
	public View entryFormOnCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.template_layout, container, false);
		entryForm = (EntryForm) v.findViewById(R.id.entryForm);

		// Amount is the manual adjustment plus the total interval time, then rounded under the
		// template's validations. For example, an adjustment of 0.25 and an interval total of 1.5
		// give 1.75 before rounding.
		final boolean isSingleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
		//calculate amount value based on intervals
		mTemplate.setAmount(RoundingUtils.roundTime(ServiceManager.getUserFieldsService().getEntryValidations(mTemplate),
				mTemplate.getManualAdjustment() + IntervalsUtils.getTotalTimeForEntryIntervals(mTemplate.getIntervals(), isSingleInterval)));
		entryForm.fillEntryData(mTemplate, ufHolder.getUserFieldsList());
		entryForm.getHoursLayout().setOnClickListener(this);
		entryForm.getHoursLayout().showOrHideCapturedTime(false);
		
		// A swipe is allowed only while a client is set. It clears the matter first, including its
		// dependent user fields, and then the client's dependencies and the client.
		entryForm.getClientLayout().setOnTouchListener(new SwipeDismissTouchListener(entryForm.getClientLayout(),
				null, new SwipeDismissTouchListener.DismissCallbacks() {
					@Override public boolean canDismiss(Object token) {
						return mTemplate.getClient() != null;
					}
					@Override public void onDismiss(View view, Object token) {
						// The matter's dependencies are cleared only when a matter exists.
						if(mTemplate.getMatter() != null)
							ServiceManager.getUserFieldsService().clearDependencies(mTemplate, mTemplate.getMatter(), ufHolder);
						mTemplate.setMatter(null);
						ServiceManager.getUserFieldsService().clearDependencies(mTemplate, mTemplate.getClient(), ufHolder);						
						mTemplate.setClient(null);
						entryForm.getClientLayout().setValue((String) null);
						entryForm.getMatterLayout().setValue((String) null);
						updateEntryData();
					}}));
		
		// A swipe is allowed only while a matter is set, and it clears only the matter, leaving
		// the client in place.
		entryForm.getMatterLayout().setOnTouchListener(
				new SwipeDismissTouchListener(entryForm.getMatterLayout(),
						null, new SwipeDismissTouchListener.DismissCallbacks() {

							@Override
							public boolean canDismiss(Object token) {
								return mTemplate.getMatter() != null;
							}

							@Override
							public void onDismiss(View view, Object token) {
								ServiceManager.getUserFieldsService().clearDependencies(mTemplate, mTemplate.getMatter(), ufHolder);						
								mTemplate.setMatter(null);
								entryForm.getMatterLayout().setValue(
										(String) null);
								updateEntryData();
							}
						}));
				
		entryForm.getNarrativeEditText().setEnabled(true);
		
		entryForm.getClientLayout().setOnClickListener(this);
		entryForm.getMatterLayout().setOnClickListener(this);
		entryForm.setIsEntryTemplate();

		mNicknameFloatLabel = (FloatLabel) v.findViewById(R.id.nickname);
		mNicknameFloatLabel.setLabel(TranslationService.getTranslation(Translations.NICKNAME));
		// A null nickname is shown as empty text.
		mNicknameFloatLabel.getEditText().setText(mTemplate.getNickname() != null ? mTemplate.getNickname() : "");
		mNicknameFloatLabel.getEditText().setHint(TranslationService.getTranslation(Translations.NICKNAME));
		
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Item ids 0 (save), 1 (delete) and 5 (intervals) are matched in onOptionsItemSelected.
		MenuItem save = menu.add(0, 0, 0, TranslationService.getTranslation(Translations.MENU_SAVE)).setIcon(R.drawable.ic_action_accept);
		MenuItemCompat.setShowAsAction(save, MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Delete is offered only for a template that already exists and is not firm-wide.
		if(!ServiceManager.getEntryTemplateService().isEntryTemplateNew(mTemplate) && !ServiceManager.getEntryTemplateService().isEntryTemplateFirmWide(mTemplate)) {
			MenuItem delete = menu.add(0, 1, 0, TranslationService.getTranslation(Translations.MENU_DELETE)).setIcon(R.drawable.ic_action_delete);
			MenuItemCompat.setShowAsAction(delete, MenuItem.SHOW_AS_ACTION_NEVER);
		}
		// The caption is singular or plural to match the server's interval mode.
		menu.add(0, 5, 0, serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval()
                        ? TranslationService.getTranslation(Translations.INTERVAL)
                        : TranslationService.getTranslation(Translations.INTERVALS_CAPTION));

		// The host's tab layout is hidden when it exists.
		if((getActivity() != null) && (getActivity().findViewById(R.id.tabs_layout) != null))
			getActivity().findViewById(R.id.tabs_layout).setVisibility(View.GONE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// onPause writes the nickname into the template, and this refill puts it back with the
		// caret at the end, so typed text survives a pause.
		String val = mTemplate.getNickname() != null ? mTemplate.getNickname() : "";
		mNicknameFloatLabel.getEditText().setText(val);
		mNicknameFloatLabel.getEditText().setSelection(val.length());
	}
	
	@Override
	public void onPause() {
		mTemplate.setNickname(mNicknameFloatLabel.getEditText().getText().toString());
		
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case 0:
			// User fields and nickname are copied from the form into the template before saving.
			// The back stack is popped whether or not the save succeeded, and only a successful
			// save schedules a sync.
			entryForm.fillUserFields(mTemplate, originalUserFieldsHolder, originalUserFields);
			mTemplate.setNickname(mNicknameFloatLabel.getEditText().getText().toString());
			if(ServiceManager.getEntryTemplateService().createAndSaveTemplate(mTemplate, 
					ServiceManager.getUserFieldsService().getEntryValidations(mTemplate, ufHolder),
					preferencesManager.getTimekeeperId(), preferencesManager.getOperatorId())) {
				SyncWorkerScheduler.INSTANCE.scheduleOneTimeSync(getActivity(), preferencesManager);
				LOG.info("Entry template edited: " + mTemplate.getId());
			} else {
				Toast.makeText(getActivity(), TranslationService.getTranslation(Translations.ERROR_CREATING_TEMPLATE),
						Toast.LENGTH_SHORT).show();
			}
			getActivity().getSupportFragmentManager().popBackStack();
			return true;
		case 1:
			// Deletion needs confirmation; the dialog tag lets onCreate find this dialog again
			// after recreation.
			YesNoDialog yesNoDialogFragment = new YesNoDialog();
			yesNoDialogFragment.setMessage(TranslationService.getTranslation(Translations.DELETE_TEMPLATE));
			yesNoDialogFragment.setPositiveCaption(TranslationService.getTranslation(Translations.BTN_DELETE_CAPTION));
			yesNoDialogFragment.setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION));
			yesNoDialogFragment.setPositiveListener(getDeleteTemplateListener());
			yesNoDialogFragment.showAllowingStateLoss(getActivity().getSupportFragmentManager(), LDialogFragment.TAG.DELETE_TEMPLATES_DIALOG.name());
			return true;
			case 5:
				// The single-interval argument follows the server capabilities, choosing the
				// matching intervals fragment.
				showIntervalsFragment(mTemplate, serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval());
				return true;
		default:
			return super.onOptionsItemSelected(item);
		
		}
		
	}
	
	@Override
	protected void showIntervalsFragment(GenericEntry entry, boolean isSingleInterval) {
		Fragment intervalsFragment;
		if (isSingleInterval) {
			intervalsFragment = new SingleIntervalFragment();
		} else {
			intervalsFragment = new IntervalsFragment();
		}
        Bundle args = new Bundle();
        args.putSerializable("argEntry", mTemplate);
        intervalsFragment.setArguments(args);
		
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_in, R.anim.slide_in_out, R.anim.slide_out_in, R.anim.slide_out_out);
		transaction.replace(R.id.fragment, intervalsFragment, IntervalsFragment.TAG_3);
		transaction.addToBackStack(IntervalsFragment.TAG_3);
		transaction.commit();
	}

	@Override
	protected void updateAdditionalEntryData() {		
	}

	@Override
	protected String getTitle() {
		// The title depends on whether the service considers the template new.
		return TranslationService.getTranslation(ServiceManager.getEntryTemplateService().isEntryTemplateNew(mTemplate) ? Translations.NEW_TEMPLATE : Translations.EDIT_TEMPLATE);
	}

	@Override
	protected GenericEntry getGenericEntry() {
		return mTemplate;
	}
	
	/**
	 * Confirming dismisses the dialog, deletes the template as a one-item list, schedules a sync
	 * and leaves the screen.
	 */
	private DialogInterface.OnClickListener getDeleteTemplateListener() {
		return new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					ServiceManager.getEntryTemplateService().deleteEntryTemplates(Arrays.asList(mTemplate));
					SyncWorkerScheduler.INSTANCE.scheduleOneTimeSync(getActivity(), preferencesManager);
					
					getActivity().getSupportFragmentManager().popBackStack();				
				}
		};
	}
}
