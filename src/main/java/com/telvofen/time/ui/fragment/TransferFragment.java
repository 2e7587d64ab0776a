/*
 * Moves time entries from a source client and matter (the "old" side) to a destination client and
 * matter (the "new" side). A selection is made in a picker fragment and comes back through a
 * SaveEntryDataEvent, and updateSaveButton then decides whether the transfer menu item may show.
 * Pressing it validates the fields and may ask for confirmation. It then runs
 * PrepareTransferLoader, which may raise a billable warning, and then TransferLoader, whose result
 * appears in a dialog that closes the activity. The stage field records the current step and is
 * saved with the selections, so that onActivityCreated can reattach dialog listeners and loader
 * callbacks after the fragment is recreated.
 */
package com.telvofen.time.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.telvofen.time.core.model.entity.Client;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.Matter;
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.loader.LoaderIDs;
import com.telvofen.time.loader.PrepareTransferLoader;
import com.telvofen.time.loader.TransferLoader;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.synchronization.SyncWorkerScheduler;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment;
import com.telvofen.time.ui.dialog.lsupport.ProgressLDialog;
import com.telvofen.time.ui.dialog.lsupport.WarningDialog;
import com.telvofen.time.ui.dialog.lsupport.YesNoDialog;
import com.telvofen.time.ui.event.EntriesListReloadEvent;
import com.telvofen.time.ui.event.SaveEntryDataEvent;
import com.telvofen.time.ui.event.TransferProgressEvent;
import com.telvofen.time.ui.formatters.IdNameFormatter;
import com.telvofen.time.ui.model.NameDisplay;
import com.telvofen.time.ui.view.EntryDetailsValidationView;
import com.telvofen.time.ui.view.SectionHeader;
import com.telvofen.time.ui.view.SwipeDismissTouchListener;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TransferFragment extends BaseFragment implements View.OnClickListener {

	/*
	 * Bundle related static constants.
	 */
	private static final String ARG_DISABLE_SAVE = "disable_save";
	/**
	 * Each key pairs a field written in onSaveInstanceState with its read in onCreate, so renaming
	 * only one side silently loses that field on recreation.
	 */
	private static final String ARG_WAITING_FOR_OLD = "waiting_for_old";
	private static final String ARG_NEW_MATTER = "new_matter";
	private static final String ARG_NEW_CLIENT = "new_client";
	private static final String ARG_OLD_MATTER = "old_matter";
	private static final String ARG_OLD_CLIENT = "old_client";
	private static final String ARG_ENTRIES_FOR_TRANSFER = "entries_for_transfer";
	private static final String ARG_STAGE = "stage";
	private static final Logger LOG = Logger.getLogger(TransferFragment.class.getSimpleName(),
			TelvoFenLoggerFactory.getInstance());
	/*
	 * View related variables
	 */
	private EntryDetailsValidationView mNewClientTv, mNewMatterTv, mOldClientTv, mOldMatterTv;
	/**
	 * Shows the number of entries that match the old client and matter, as set by
	 * showMatchMessage.
	 */
	private TextView matchingEntries;
	/*
	 * Data related variables
	 */
	private Client mNewClient;
	private Client mOldClient;
	private Matter mNewMatter;
	private Matter mOldMatter;
	/**
	 * Set in onClick before a picker opens; it decides whether the next selection event fills the
	 * old pair or the new pair, and it is saved because the fragment may be recreated while the
	 * picker is on screen.
	 */
	private boolean mWaitingForOld;
	/**
	 * Refreshed only by showMatchMessage and not saved, so it is recomputed when onCreateView
	 * runs; a value of zero keeps the transfer menu item hidden.
	 */
	private long count;
	/**
	 * Prefix for the progress text written by the TransferProgressEvent handler; it is set in
	 * onCreateView.
	 */
	private String transferMessage;
	/**
	 * Current step of the transfer flow, saved so onActivityCreated knows which dialog or loader
	 * to reconnect.
	 */
	private Stage stage = Stage.Initial;
	/**
	 * Starts true, so the menu item stays hidden until updateSaveButton has seen a usable
	 * selection.
	 */
	private boolean disableSave = true;

	/**
	 * One progress dialog shared by the preparing and transferring steps; after recreation it is
	 * found again by its tag in onActivityCreated.
	 */
	private ProgressLDialog transferDialog;
    /**
     * Filled from the prepare loader's result and read by TransferLoader when it is created; it is
     * saved so that a transfer loader created after recreation still gets the list.
     */
    private ArrayList<Entry> entriesForTransfer;
	private PreferencesManager preferencesManager;
	private ServerCapabilitiesProvider serverCapabilitiesProvider;
	/**
	 * Loader used to check which entries can be transferred and refresh UI
	 * accordingly.
	 */
	private LoaderManager.LoaderCallbacks<PrepareTransferLoader.Results> prepareTransferLoader = new LoaderManager.LoaderCallbacks<PrepareTransferLoader.Results>() {
		@Override
		public Loader<PrepareTransferLoader.Results> onCreateLoader(int id, Bundle args) {
			// The loader takes the four selections as they are when it is created; transfer() uses
			// restartLoader, so each run gets a fresh loader with the current values.
			return new PrepareTransferLoader(getActivity(), mOldClient, mOldMatter, mNewClient, mNewMatter);
		}

		@Override
		public void onLoadFinished(Loader<PrepareTransferLoader.Results> arg0, final PrepareTransferLoader.Results result) {
            // Stored before anything is posted, because both proceedToTransfer and billableWarning
            // later read this field.
            entriesForTransfer = result.entries;
			// The follow-up steps are posted as well, so all dialog and loader work runs after
			// this callback has returned rather than inside it.
			if (transferDialog != null) {
				// dismiss the preparation dialog on the next message loop pass
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						transferDialog.dismiss();
					}
				});
			}
			// With no violations the flow goes straight to the transfer; otherwise, for example 3
			// violations among 10 prepared entries, billableWarning(3, 10) shows the plural
			// warning.
			if (result.numberOfCreateBillableFutureLimitViolation == 0) {
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						proceedToTransfer();
					}
				});
			} else {
				new Handler().post(new Runnable() {

					@Override
					public void run() {
                        // The second argument is the size of the prepared list; when it is 0,
                        // billableWarning shows the no-entry message and sets no positive caption.
                        billableWarning(result.numberOfCreateBillableFutureLimitViolation, entriesForTransfer.size());
					}
				});
			}
		}

		@Override
		public void onLoaderReset(Loader<PrepareTransferLoader.Results> arg0) {
		}
	};
	/**
	 * Loader used to transfer entries.
	 */
	private LoaderManager.LoaderCallbacks<TransferLoader.TransferResults> transferLoader = new LoaderManager.LoaderCallbacks<TransferLoader.TransferResults>() {
		@Override
		public Loader<TransferLoader.TransferResults> onCreateLoader(int arg0, Bundle arg1) {
            // Transfers exactly the list produced by the prepare step, held in entriesForTransfer.
            return new TransferLoader(getActivity(), serverCapabilitiesProvider, entriesForTransfer);
		}

		@Override
		public void onLoadFinished(Loader<TransferLoader.TransferResults> arg0, final TransferLoader.TransferResults result) {
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					String msg = null;
					// A positive status is the number of entries transferred, 0 means none and -2
					// means an error; any other value leaves msg null, so no result dialog
					// appears, but the stage still becomes Finished.
					if (result.transferStatus > 0) { // > 0 - entries transferred,
						// refresh timesheets
						EventBus.getDefault().post(new EntriesListReloadEvent(1, null, null));
						if (result.transferStatus > 1) {
							// For example, a status of 4 picks the multiple-entries text with 4 as
							// its argument, while a status of exactly 1 picks the single-entry
							// text.
							msg = TranslationService.getTranslation(Translations.TRANSFER_MULTIPLE_ENTRIES, result.transferStatus);
						} else {
							msg = TranslationService.getTranslation(Translations.TRANSFER_ONE_ENTRY);
						}
						// The dates are joined with ", " and appended on a new line; one date
						// picks the singular text and several pick the plural, and both receive
						// the server's single-interval flag and the day-max hours setting.
						if (result.correctedEntriesDates.size() > 0) {
							final boolean isSingleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
							if (result.correctedEntriesDates.size() == 1) {
								msg = msg + "\n" + TranslationService.getTranslationOvernightTimerDayMaxEntry(isSingleInterval, SettingsService.getDayMaxHours(), TextUtils.join(", ", result.correctedEntriesDates));
							} else {
								msg = msg + "\n" + TranslationService.getTranslationOvernightTimerDayMaxEntries(isSingleInterval, SettingsService.getDayMaxHours(), TextUtils.join(", ", result.correctedEntriesDates));
							}
						}
						// A one-time sync is scheduled only when at least one entry was
						// transferred.
						SyncWorkerScheduler.INSTANCE.scheduleOneTimeSync(getActivity(), preferencesManager);
					} else
						if (result.transferStatus == 0) {
						msg = TranslationService.getTranslation(Translations.TRANSFER_NO_ENTRIES);
					} else
							if (result.transferStatus == -2) {
						msg = TranslationService.getTranslation(Translations.TRANSFER_ERROR);
					}
					if (transferDialog != null) {
						transferDialog.dismiss();
					}
					if (!TextUtils.isEmpty(msg)) {
						WarningDialog finisihedDialog = new WarningDialog();
						finisihedDialog.setMessage(msg);
						configureFinishedDialogListeners(finisihedDialog);
						// The tag lets onActivityCreated find this dialog in the Finished stage
						// and give it its listener again.
						finisihedDialog.showAllowingStateLoss(getActivity().getSupportFragmentManager(), LDialogFragment.TAG.TRANSFER_INFO_DIALOG.name());
					}
					// Set in every case, including when no message was shown.
					stage = Stage.Finished;
				}
			});
		}

		@Override
		public void onLoaderReset(Loader<TransferLoader.TransferResults> arg0) {
		}
	};

	/**
	 * Reached either from the prepare callback when there are no violations or from the warning
	 * dialog's positive button. It reuses the progress dialog if one exists and restarts the
	 * transfer loader, so any earlier result under that id is discarded.
	 */
	private void proceedToTransfer() {
		stage = Stage.Transfering;
		if (transferDialog == null) {
			createTransferDialog();
		}
		transferDialog.show(getActivity().getSupportFragmentManager(), LDialogFragment.TAG.TRANSFER_DIALOG.name());
		getActivity().getSupportLoaderManager().restartLoader(LoaderIDs.TRANSFER_LOADER.ordinal(), null, transferLoader);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here rather than in onCreateView because onCreateView and the transfer result
		// both read it.
		preferencesManager = new PreferencesManager(getActivity());
		serverCapabilitiesProvider = new ServerCapabilitiesDataProvider(preferencesManager);
		if (savedInstanceState != null) {
			mOldClient = (Client) savedInstanceState.getSerializable(ARG_OLD_CLIENT);
			mOldMatter = (Matter) savedInstanceState.getSerializable(ARG_OLD_MATTER);
			mNewClient = (Client) savedInstanceState.getSerializable(ARG_NEW_CLIENT);
			mNewMatter = (Matter) savedInstanceState.getSerializable(ARG_NEW_MATTER);
			mWaitingForOld = savedInstanceState.getBoolean(ARG_WAITING_FOR_OLD);
			disableSave = savedInstanceState.getBoolean(ARG_DISABLE_SAVE);
			// The stage comes back as a Serializable and is cast back to the enum;
			// entriesForTransfer may be null if the prepare step never finished.
			stage = (Stage) savedInstanceState.get(ARG_STAGE);
			entriesForTransfer = (ArrayList<Entry>) savedInstanceState.get(ARG_ENTRIES_FOR_TRANSFER);
		}
	}

	@Override
	protected boolean useEventBus() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_transfer, container, false);

		((SectionHeader) view.findViewById(R.id.oldClientMatter)).setText(TranslationService.getTranslation(Translations.TRANSFER_OLD_CAPTION));

		// Formats each selected client and matter from its identifier and name, using the
		// name-display preference and the validation id pattern.
		IdNameFormatter idNameFormatter = new IdNameFormatter(preferencesManager.getNameDisplayId(NameDisplay.NAME_ID.getId()), SettingsService.validationIdRegex());

		matchingEntries = (TextView) view.findViewById(R.id.transferMatching);
		mOldClientTv = (EntryDetailsValidationView) view.findViewById(R.id.oldClient);
		mOldClientTv.setCaption(TranslationService.getTranslation(Translations.ENTRY_CLIENT_CAPTION));
		mOldClientTv.setOnClickListener(this);
		// Swiping away the old client also clears the old matter, since a matter belongs to its
		// client; the match count is then recomputed, because it depends only on the old pair.
		mOldClientTv.setOnTouchListener(new SwipeDismissTouchListener(mOldClientTv, null, new SwipeDismissTouchListener.DismissCallbacks() {

			@Override
			public boolean canDismiss(Object token) {
				return mOldClient != null;
			}

			@Override
			public void onDismiss(View view, Object token) {
				mOldClient = null;
				mOldMatter = null;
				// The cast selects the String overload of setValue, and a null value empties the
				// field.
				mOldClientTv.setValue((String) null);
				mOldMatterTv.setValue((String) null);
				showMatchMessage();
				updateSaveButton();
			}
		}));
		// Redraws the stored selections whenever the view is rebuilt, such as after recreation or
		// on return from a picker.
		if (mOldClient != null) {
			mOldClientTv.setValue(idNameFormatter.format(mOldClient.getIdentifier(), mOldClient.getName()));
		}

		// In clients-only mode both matter rows are hidden, and only clients are chosen.
		view.findViewById(R.id.lt_matter_old).setVisibility(SettingsService.isEnableClientsOnly() ? View.GONE : View.VISIBLE);

		mOldMatterTv = (EntryDetailsValidationView) view.findViewById(R.id.oldMatter);
		mOldMatterTv.setCaption(TranslationService.getTranslation(Translations.ENTRY_MATTER_CAPTION));
		mOldMatterTv.setOnClickListener(this);
		mOldMatterTv.setOnTouchListener(new SwipeDismissTouchListener(mOldMatterTv, null, new SwipeDismissTouchListener.DismissCallbacks() {

			@Override
			public boolean canDismiss(Object token) {
				return mOldMatter != null;
			}

			@Override
			public void onDismiss(View view, Object token) {
				// Clearing only the matter keeps the old client, so the count then covers every
				// match for that client.
				mOldMatter = null;
				mOldMatterTv.setValue((String) null);
				showMatchMessage();
				updateSaveButton();
			}
		}));
		if (mOldMatter != null) {
			mOldMatterTv.setValue(idNameFormatter.format(mOldMatter.getIdentifier(), mOldMatter.getName()));
		}

		((SectionHeader) view.findViewById(R.id.newClientMatter)).setText(TranslationService.getTranslation(Translations.TRANSFER_NEW_CAPTION));
		mNewClientTv = (EntryDetailsValidationView) view.findViewById(R.id.newClient);
		mNewClientTv.setCaption(TranslationService.getTranslation(Translations.ENTRY_CLIENT_CAPTION));

		mNewClientTv.setOnClickListener(this);
		mNewClientTv.setOnTouchListener(new SwipeDismissTouchListener(mNewClientTv, null, new SwipeDismissTouchListener.DismissCallbacks() {

			@Override
			public boolean canDismiss(Object token) {
				return mNewClient != null;
			}

			@Override
			public void onDismiss(View view, Object token) {
				// The new side does not call showMatchMessage, because the count never depends on
				// the new selections.
				mNewClient = null;
				mNewMatter = null;
				mNewClientTv.setValue((String) null);
				mNewMatterTv.setValue((String) null);
				updateSaveButton();
			}
		}));
		if (mNewClient != null) {
			mNewClientTv.setValue(idNameFormatter.format(mNewClient.getIdentifier(), mNewClient.getName()));
		}

		view.findViewById(R.id.lt_matter_new).setVisibility(SettingsService.isEnableClientsOnly() ? View.GONE : View.VISIBLE);

		mNewMatterTv = (EntryDetailsValidationView) view.findViewById(R.id.newMatter);
		mNewMatterTv.setCaption(TranslationService.getTranslation(Translations.ENTRY_MATTER_CAPTION));
		mNewMatterTv.setOnClickListener(this);
		mNewMatterTv.setOnTouchListener(new SwipeDismissTouchListener(mNewMatterTv, null, new SwipeDismissTouchListener.DismissCallbacks() {

			@Override
			public boolean canDismiss(Object token) {
				return mNewMatter != null;
			}

			@Override
			public void onDismiss(View view, Object token) {
				mNewMatter = null;
				mNewMatterTv.setValue((String) null);
				updateSaveButton();
			}
		}));
		if (mNewMatter != null) {
			mNewMatterTv.setValue(idNameFormatter.format(mNewMatter.getIdentifier(), mNewMatter.getName()));
		}

		transferMessage = TranslationService.getTranslation(Translations.TRANSFERRING);

		// Besides the label, this sets count, which decides whether the menu item shows.
		showMatchMessage();
		return view;
	}

	/**
	 * Asks the entry service how many entries match the old pair and picks a text: 1 gives the
	 * single-match text, 5 gives the multi-match text with 5, and 0 or less gives the no-match
	 * text.
	 */
	private void showMatchMessage() {
		matchingEntries.setVisibility(View.VISIBLE);
		count = ServiceManager.getEntryService().getEntriesCountForTransfer(mOldClient, mOldMatter);
		String msg = TranslationService.getTranslation(Translations.NO_MATCHING);
		if (count == 1) {
			msg = TranslationService.getTranslation(Translations.SINGLE_MATCH);
		} else
			if (count > 1) {
			msg = TranslationService.getTranslation(Translations.MULTI_MATCH, count);
		}
		matchingEntries.setText(msg);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		// Picks up a progress dialog that survived recreation, so later dismiss and status calls
		// reach the dialog that is actually on screen.
		transferDialog = (ProgressLDialog) getActivity().getSupportFragmentManager().findFragmentByTag(LDialogFragment.TAG.TRANSFER_DIALOG.name());
		if (savedInstanceState != null) {
			// The listeners and callbacks belong to the previous fragment instance, so each stage
			// reconnects its own dialog or loader; Initial needs nothing.
			switch (stage) {
				case Confirmation:
					configureConfirmDialogListeners((YesNoDialog) getActivity().getSupportFragmentManager().findFragmentByTag(LDialogFragment.TAG.CONFIRM_TRANSFER.name()));
					break;
				case Preparing:
					// getLoader only checks whether the loader still exists, and initLoader then
					// attaches these callbacks to it without restarting it; if it no longer
					// exists, nothing resumes and the stage stays Preparing.
					Loader<PrepareTransferLoader.Results> loader = getActivity().getSupportLoaderManager().getLoader(LoaderIDs.PREPARE_TRANSFER_LOADER.ordinal());
					if (loader != null) {
						getActivity().getSupportLoaderManager().initLoader(loader.getId(), null, prepareTransferLoader);
					}
					break;
				case Warning:
					configureWarningDialogListeners((YesNoDialog) getActivity().getSupportFragmentManager().findFragmentByTag(LDialogFragment.TAG.WARN_BILLABLE_TRANSFER.name()));
					break;
				case Transfering:
					Loader<TransferLoader.TransferResults> loader2 = getActivity().getSupportLoaderManager().getLoader(LoaderIDs.TRANSFER_LOADER.ordinal());
					if (loader2 != null) {
						getActivity().getSupportLoaderManager().initLoader(loader2.getId(), null, transferLoader);
					}
					break;
				case Finished:
					configureFinishedDialogListeners((WarningDialog) getActivity().getSupportFragmentManager().findFragmentByTag(LDialogFragment.TAG.TRANSFER_INFO_DIALOG.name()));
					break;
			}
		}
	}

	@Override
	public void onStop() {
		// Loaders that are missing or not started are destroyed, so a stale result is not
		// delivered later; started loaders are kept, so they can report to a recreated fragment.
		Loader<TransferLoader.TransferResults> l = getActivity().getSupportLoaderManager().getLoader(LoaderIDs.TRANSFER_LOADER.ordinal());
		if (l == null || !l.isStarted()) {
			getActivity().getSupportLoaderManager().destroyLoader(LoaderIDs.TRANSFER_LOADER.ordinal());
		}
		Loader<PrepareTransferLoader.Results> l2 = getActivity().getSupportLoaderManager().getLoader(LoaderIDs.PREPARE_TRANSFER_LOADER.ordinal());
		if (l2 == null || !l2.isStarted()) {
			getActivity().getSupportLoaderManager().destroyLoader(LoaderIDs.PREPARE_TRANSFER_LOADER.ordinal());
		}
		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem item = null;
		// The caption is the translated transfer text, upper-cased using the default locale.
		item = menu.add(0, com.telvofen.time.R.id.action_transfer, 0, TranslationService.getTranslation(Translations.TRANSFER).toUpperCase(Locale.getDefault()))
				.setIcon(R.drawable.ic_action_accept);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		// The item shows only when there are matching entries and disableSave is false; for
		// example, a count of 0 hides it even when the selections are valid.
		item.setVisible(count != 0 && !disableSave);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Re-applied each time the menu is prepared, which is what invalidateOptionsMenu in
		// updateSaveButton causes.
		menu.findItem(com.telvofen.time.R.id.action_transfer).setVisible(count != 0 && !disableSave);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Clients-only checks: no client at all shows the empty-fields toast, the same client on
		// both sides shows the same-client toast, a missing new client asks for confirmation, and
		// anything else goes straight to preparation.
		if (item.getItemId() == com.telvofen.time.R.id.action_transfer) {
			if (SettingsService.isEnableClientsOnly()) {
				if (mOldClient == null && mNewClient == null) {
					Toast.makeText(getActivity(), TranslationService.getTranslation(Translations.EMPTY_FIELDS), Toast.LENGTH_SHORT).show();
				} else
					if (mOldClient != null && mNewClient != null && mOldClient.getPrimaryKey().equals(mNewClient.getPrimaryKey())) {
					Toast.makeText(getActivity(), TranslationService.getTranslation(Translations.TRANSFER_SAME_CLIENT_MATTER), Toast.LENGTH_SHORT).show();
				} else
						if (mNewClient == null) {
					confirmTransfer();
				} else {
					transfer();
				}
			} else {
				// Full checks: all four fields empty, or the same client with no matters, or the
				// same client with the same matter, each show a toast. Both new fields set goes
				// straight to preparation, and any other case asks for confirmation because part
				// of the destination is empty.
				if (mOldClient == null && mOldMatter == null && mNewClient == null && mNewMatter == null) {
					Toast.makeText(getActivity(), TranslationService.getTranslation(Translations.EMPTY_FIELDS), Toast.LENGTH_SHORT).show();
				} else
						if (mOldClient != null && mNewClient != null && mOldClient.getPrimaryKey().equals(
								mNewClient.getPrimaryKey())
						&& mOldMatter == null && mNewMatter == null) {
					Toast.makeText(getActivity(), TranslationService.getTranslation(Translations.TRANSFER_SAME_CLIENT_MATTER), Toast.LENGTH_SHORT).show();
				} else
							if (mOldClient != null && mNewClient != null
							&& mOldClient.getPrimaryKey().equals(mNewClient.getPrimaryKey())
							&& mOldMatter != null && mNewMatter != null
							&& mOldMatter.getPrimaryKey().equals(mNewMatter.getPrimaryKey())) {
					Toast.makeText(getActivity(), TranslationService.getTranslation(Translations.TRANSFER_SAME_CLIENT_MATTER), Toast.LENGTH_SHORT).show();
				} else
								if (mNewClient != null && mNewMatter != null) {
					transfer();
				} else {
					confirmTransfer();
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reuses a warning dialog already on screen, found by its tag, and shows it only if it was
	 * created here. The message depends on the counts: 0 entries gives the no-entry text, 1
	 * violation the singular text and more the plural text with the number.
	 */
	private void billableWarning(int violations, int entries) {
		boolean createDialog = false;
		YesNoDialog dialog = (YesNoDialog) getActivity().getSupportFragmentManager().findFragmentByTag(
				LDialogFragment.TAG.WARN_BILLABLE_TRANSFER.name());
		if (dialog == null) {
			createDialog = true;
			dialog = new YesNoDialog();
		}
		dialog.setCancelable(false);
		if (entries == 0) {
			dialog.setMessage(TranslationService.getTranslation(Translations.BILLABLE_NO_ENTRY_TRANSFER_ALLOWED));
		} else
			if (violations == 1) {
			dialog.setMessage(TranslationService.getTranslation(Translations.BILLABLE_ENTRY_TRANSFER_NOT_ALLOWED));
			dialog.setPositiveCaption(TranslationService.getTranslation(Translations.TRANSFER));
		} else {
			dialog.setMessage(TranslationService.getTranslation(Translations.BILLABLE_ENTRIES_TRANSFER_NOT_ALLOWED, violations));
			dialog.setPositiveCaption(TranslationService.getTranslation(Translations.TRANSFER));
		}
		dialog.setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION));
		configureWarningDialogListeners(dialog);
		if (createDialog) {
			dialog.showAllowingStateLoss(getActivity().getSupportFragmentManager(), LDialogFragment.TAG.WARN_BILLABLE_TRANSFER.name());
		}
		// Recorded so that onActivityCreated can give this dialog its listeners again after
		// recreation.
		stage = Stage.Warning;
	}

	/**
	 * Asks before a transfer into an empty destination; the positive button starts preparation and
	 * the negative button returns to Initial.
	 */
	private void confirmTransfer() {
		YesNoDialog confirmTransfer = new YesNoDialog();
		confirmTransfer.setCancelable(false);
		confirmTransfer.setTitle(TranslationService.getTranslation(Translations.EMPTY_DEST_FIELDS_TITLE));
		confirmTransfer.setMessage(TranslationService.getTranslation(Translations.EMPTY_DEST_FIELDS_MESSAGE));
		confirmTransfer.setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION));
		confirmTransfer.setPositiveCaption(TranslationService.getTranslation(Translations.TRANSFER));
		configureConfirmDialogListeners(confirmTransfer);
		confirmTransfer.showAllowingStateLoss(getActivity().getSupportFragmentManager(), LDialogFragment.TAG.CONFIRM_TRANSFER.name());
		stage = Stage.Confirmation;
	}

	/**
	 * Always replaces the progress dialog field with a new one, and marks the stage Preparing
	 * before starting the prepare loader so a recreation in between can find that loader.
	 */
	private void transfer() {
		createTransferDialog();
		transferDialog.show(getActivity().getSupportFragmentManager(), LDialogFragment.TAG.TRANSFER_DIALOG.name());
		stage = Stage.Preparing;
		getActivity().getSupportLoaderManager().restartLoader(LoaderIDs.PREPARE_TRANSFER_LOADER.ordinal(), null, prepareTransferLoader);
	}

	/**
	 * The dialog cannot be cancelled, so it stays until a loader callback or the warning dialog
	 * dismisses it.
	 */
	private void createTransferDialog() {
		transferDialog = new ProgressLDialog();
		transferDialog.setCancelable(false);
		transferDialog.setInitialStatus(TranslationService.getTranslation(Translations.TRANSFER_STARTING));
	}

	@Override
	protected String getTitle() {
		return TranslationService.getTranslation(Translations.TRANSFER_ENTRIES);
	}

	@Override
	public void onClick(View v) {
		boolean waiting = false;
		Bundle data = new Bundle();
		Fragment fragment = null;
		switch (v.getId()) {
			case R.id.oldClient:
				fragment = new ClientCursorFragment();
				data.putString("validation_pk", mOldClient != null ? mOldClient.getPrimaryKey() : null);
				data.putBoolean("disabletemp", true);
				waiting = true;
				break;
			case R.id.oldMatter:
				fragment = new MatterCursorFragment();
				data.putSerializable("client", mOldClient);
				data.putString("validation_pk", mOldMatter != null ? mOldMatter.getPrimaryKey() : null);
				data.putBoolean("disabletemp", true);
				waiting = true;
				break;
			case R.id.newClient:
				fragment = new ClientCursorFragment();
				data.putString("validation_pk", mNewClient != null ? mNewClient.getPrimaryKey() : null);
				break;
			case R.id.newMatter:
				data.putSerializable("client", mNewClient);
				data.putString("validation_pk", mNewMatter != null ? mNewMatter.getPrimaryKey() : null);
				fragment = new MatterCursorFragment();
				break;
			default:
				// Clicks from any other view return here, before any state or fragment changes.
				return;
		}
		// Recorded before the transaction, so it is saved if the activity is recreated while the
		// picker is shown.
		mWaitingForOld = waiting;
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

		fragment.setArguments(data);
		// Replacing the container and adding the change to the back stack means Back returns here,
		// where onCreateView redraws the fields and recounts the matches.
		transaction.replace(R.id.fragment, fragment, null);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void on(SaveEntryDataEvent event) {
		switch (event.getCode()) {
			case 1: // client selected
				Client client = (Client) event.getData();
				if (mWaitingForOld) {
					mOldClient = client;
					// A client choice keeps the current matter only if it belongs to that client;
					// otherwise, for example when the old matter is under client A and client B is
					// picked, it becomes B's default matter.
					if (mOldMatter == null || !mOldMatter.getClient().getPrimaryKey().equals(mOldClient.getPrimaryKey())) {
						mOldMatter = ServiceManager.getMatterService().getDefaultMatterForClient(mOldClient);
					}
				} else {
					mNewClient = client;
					if (mNewMatter == null || !mNewMatter.getClient().getPrimaryKey().equals(mNewClient.getPrimaryKey())) {
						mNewMatter = ServiceManager.getMatterService().getDefaultMatterForClient(mNewClient);
					}
				}
				break;
			case 2: // matter selected
				Matter matter = (Matter) event.getData();
				// A matter choice also sets the client from the matter, so the pair always agrees.
				client = matter.getClient();
				if (mWaitingForOld) {
					mOldMatter = matter;
					mOldClient = client;
				} else {
					mNewMatter = matter;
					mNewClient = client;
				}
				break;
		}
		// Passing false skips invalidateOptionsMenu; the new disableSave value is read when the
		// menu is next built or prepared. Event codes other than 1 and 2 change nothing but still
		// recompute it.
		updateSaveButton(false);
	}

    private void updateSaveButton() {
        updateSaveButton(true);
    }

    /**
     * Disabled when neither side has a client. With the same client on both sides, clients-only
     * mode enables it, while full mode disables it when both matters are empty or equal; for
     * example, an old matter set with an empty new matter enables it. Different clients, or a
     * client on one side only, enable it.
     */
    private void updateSaveButton(boolean action) {
        if (mOldClient == null && mNewClient == null)
            disableSave = true;
        else if (mOldClient != null && mNewClient != null && mOldClient.getPrimaryKey().equals(mNewClient.getPrimaryKey())) {
            if (SettingsService.isEnableClientsOnly()) {
                disableSave = false;
            } else {
                disableSave = (mOldMatter == null && mNewMatter == null) || (mOldMatter != null && mNewMatter != null && mOldMatter.getPrimaryKey().equals(mNewMatter.getPrimaryKey()));
            }
        } else
            disableSave = false;
        // Only the swipe-dismiss paths pass true, so the menu refreshes at once while this
        // fragment is on screen.
        if (action) {
            getActivity().invalidateOptionsMenu();
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// count and transferMessage are not saved, because onCreateView recomputes both.
		super.onSaveInstanceState(outState);
        outState.putSerializable(ARG_OLD_CLIENT, mOldClient);
        outState.putSerializable(ARG_OLD_MATTER, mOldMatter);
        outState.putSerializable(ARG_NEW_CLIENT, mNewClient);
		outState.putSerializable(ARG_NEW_MATTER, mNewMatter);
		outState.putBoolean(ARG_WAITING_FOR_OLD, mWaitingForOld);
		outState.putBoolean(ARG_DISABLE_SAVE, disableSave);
        outState.putSerializable(ARG_STAGE, stage);
		outState.putSerializable(ARG_ENTRIES_FOR_TRANSFER, entriesForTransfer);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void on(TransferProgressEvent event) {
		if (transferDialog != null) {
			transferDialog.updateStatus(transferMessage + " " + event.getTransferred() + "/" + event.getTransferSize());
		}
	}

	/**
	 * The argument may be null when a tag lookup after recreation finds no dialog, and then
	 * nothing is set.
	 */
	private void configureConfirmDialogListeners(YesNoDialog confirmTransfer) {
		if (confirmTransfer != null) {
			confirmTransfer.setNegativeListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					stage = Stage.Initial;
				}
			});
			confirmTransfer.setPositiveListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					transfer();
				}
			});
		}
	}

	/**
	 * Both buttons dismiss the progress dialog; cancel returns to Initial, and the positive button
	 * goes on through proceedToTransfer, which shows the progress dialog again and starts the
	 * transfer loader.
	 */
	private void configureWarningDialogListeners(YesNoDialog dialog) {
		if (dialog != null) {
			dialog.setNegativeListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (transferDialog != null) {
						transferDialog.dismiss();
					}
					stage = Stage.Initial;
				}
			});
			dialog.setPositiveListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (transferDialog != null) {
						transferDialog.dismiss();
					}
					proceedToTransfer();
				}
			});
		}
	}

	private void configureFinishedDialogListeners(WarningDialog finisihedDialog) {
		if (finisihedDialog != null) {
			finisihedDialog.setOnPositiveClickListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Acknowledging the result closes the hosting activity, whatever the outcome
					// was.
					getActivity().finish();
				}
			});
		}
	}

	/**
	 * Steps in order: Initial, then the optional Confirmation, then Preparing, then the optional
	 * Warning, then Transfering and Finished; the value is saved in the bundle as a Serializable.
	 */
	private enum Stage {
		Initial,
		Confirmation,
		Preparing,
		Warning,
		Transfering,
		Finished;
	}

}
