/*
 * Shows the captured (proposed) entries for one date as an expandable tree and lets the user act
 * on a selection of them. The tree comes from a CapturedTimeTreeLoader that is restarted on
 * resume, on a grouping change and after a delete or exclude; onLoadFinished rebuilds the view
 * only when there is no tree yet or forceReload is set. A long click on a value row starts an
 * action mode whose menu depends on whether the screen was opened from the entry form. From there
 * the selection can be sent back to the form through the event bus, attached to an existing entry
 * in another fragment, merged into a new entry, or deleted or excluded after a dialog. The
 * forceReload and captureForceReload flags are shared by these paths and by the loader callback.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.telvofen.time.R;
import com.telvofen.time.core.model.entity.Contact;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.ProposedEntry;
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.core.utils.SettingsUtils;
import com.telvofen.time.loader.CapturedTimeTreeLoader;
import com.telvofen.time.loader.LoaderIDs;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.synchronization.SyncWorkerScheduler;
import com.telvofen.time.ui.dialog.CaptureExclusionDialog;
import com.telvofen.time.ui.dialog.lsupport.CaptureGroupingDialog;
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment;
import com.telvofen.time.ui.dialog.lsupport.WarningDialog;
import com.telvofen.time.ui.dialog.lsupport.YesNoDialog;
import com.telvofen.time.ui.event.AddProposedEntriesEvent;
import com.telvofen.time.ui.event.CaptureGroupingUpdated;
import com.telvofen.time.ui.utils.CaptureUtils;
import com.telvofen.time.ui.view.capture.tree.viewholder.SectionRenderer;
import com.telvofen.time.ui.view.capture.tree.viewholder.ValueRenderer;
import com.telvofen.time.utils.ProposedEntryUtils;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Shows the list of captured entries for current date range. <br>
 * Can add the selected captured entries into the entry or new entry.
 */
public class CapturedEntriesFragment extends BaseFragment implements
        ActionMode.Callback,
        LoaderManager.LoaderCallbacks<CapturedTimeTreeLoader.CapturedTimeData> {
    public static final String TAG = CapturedEntriesFragment.class.getName();
    /**
     * Argument keys read in onCreate; ARG_PROPOSED_ENTRY_IDS is also used to hand the selected IDs
     * to CapturedEntriesListFragment.
     */
    public static final String ARG_DATE = "_argDate";
    public static final String ARG_ENTRY_FORM = "entryForm";
    public static final String ARG_PROPOSED_ENTRY_IDS = "proposedEntryIds";
    public static final String ARG_IS_READ_ONLY = "isReadOnly";

    private ActionMode captureActionMode;
    private AndroidTreeView treeView;
    private boolean forceReload = false; //Ensures data should be reloaded
    /**
     * Defaults to today but is overwritten whenever an arguments bundle exists, so callers that
     * pass arguments must include ARG_DATE or this becomes null.
     */
    private LocalDate from = LocalDate.now();
    /**
     * Stays null when the fragment has no arguments bundle at all; it is handed unchanged to the
     * loader.
     */
    private Set<String> proposedEntryIds;
    /**
     * When true, no long-click handlers are attached in onLoadFinished, so no action mode can be
     * started.
     */
    private boolean isReadOnly = false;
    private ViewGroup capturedContainer;
    /**
     * Chooses the action-mode menu: a single "add" item for the entry form, or the add-to-existing
     * and add-to-new items otherwise.
     */
    private boolean onEntryForm;
    private PreferencesManager preferencesManager;
    private ServerCapabilitiesProvider serverCapabilitiesProvider;
    /**
     * Set by a grouping change and by delete or exclude, then cleared once onLoadFinished has
     * rebuilt the tree.
     */
    private boolean captureForceReload = false;

    /**
     * Creates the preferences manager and capabilities provider that the action handlers read
     * later, then copies the launch arguments into fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.preferencesManager = new PreferencesManager(this.getActivity());
        this.serverCapabilitiesProvider =
                new ServerCapabilitiesDataProvider(this.preferencesManager);

        Bundle args = getArguments();
        if (args != null) {
            this.from = (LocalDate) args.getSerializable(ARG_DATE);
            this.onEntryForm = args.getBoolean(ARG_ENTRY_FORM);
            ArrayList<String> proposedEntry = args.getStringArrayList(ARG_PROPOSED_ENTRY_IDS);
            // Copies the list into a set, or uses an empty set when the key is missing.
            this.proposedEntryIds = proposedEntry != null ? new HashSet<>(proposedEntry) : Collections.emptySet();
            this.isReadOnly = args.getBoolean(ARG_IS_READ_ONLY);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_captured_entries, container, false);
        capturedContainer = rootView.findViewById(R.id.captured_container);
        return rootView;
    }

    /**
     * Forces a rebuild on every return to this screen, for example after coming back from the
     * existing-entry list.
     */
    @Override
    public void onResume() {
        super.onResume();
        forceReload = true;
        restartLoader();
    }

    /**
     * Runs on the main thread because it touches the loader, which drives the view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(CaptureGroupingUpdated event) {
        captureForceReload = true;
        restartLoader();
    }

    /**
     * restartLoader with the same ID replaces any running loader of that ID and calls
     * onCreateLoader again, so the current from and proposedEntryIds are used.
     */
    private void restartLoader() {
        getLoaderManager().restartLoader(LoaderIDs.CAPTURE_TREE_LOADER.ordinal(), null, this);
    }

    @Override
    protected String getTitle() {
        return TranslationService.getTranslation(Translations.CAPTURED_TIME);
    }

    /**
     * Walks the tree depth-first below the given node (the node itself is not handled). Value rows
     * get a long-click that starts the action mode; value and section rows both get a listener
     * that ends the action mode once nothing is selected, so clearing the last checkbox closes the
     * contextual bar.
     */
    private void updateLongClickHandler(TreeNode root) {
        for (TreeNode node : root.getChildren()) {
            if (node.getViewHolder() instanceof ValueRenderer) {
                ((ValueRenderer) node.getViewHolder()).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ((AppCompatActivity) getActivity()).startSupportActionMode(CapturedEntriesFragment.this);
                        return true;
                    }
                });

                ((ValueRenderer) node.getViewHolder()).setSelectionChangeListener(new TreeNode.SelectionChangeListener() {
                    @Override
                    public void afterNoItemsSelected() {
                        if (captureActionMode != null) {
                            captureActionMode.finish();
                        }
                    }
                });
            }

            if (node.getViewHolder() instanceof SectionRenderer) {
                ((SectionRenderer) node.getViewHolder()).setSelectionChangeListener(new TreeNode.SelectionChangeListener() {
                    @Override
                    public void afterNoItemsSelected() {
                        if (captureActionMode != null) {
                            captureActionMode.finish();
                        }
                    }
                });
            }

            // Recurses into every child whatever its renderer type, so deeply nested rows are
            // handled too.
            updateLongClickHandler(node);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
        super.onCreateOptionsMenu(menu, mi);
        mi.inflate(R.menu.menu_captured_items, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Opens the grouping dialog; the result of the super call is still returned afterwards.
        if (item.getItemId() == R.id.action_capture_grouping){
            CaptureGroupingDialog dialog = new CaptureGroupingDialog();
            dialog.show(getActivity().getSupportFragmentManager(), LDialogFragment.TAG.NAME_DISPLAY_DIALOG.name());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the mode in a field so the selection listeners can finish it. Both menu resources must
     * contain delete_capture, because its item is used without a null check.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        captureActionMode = mode;
        mode.setTitle(TranslationService.getTranslation(Translations.MENU_SELECT_CAPTURED_ENTRIES));

        MenuInflater inflater = getActivity().getMenuInflater();
        if (onEntryForm) {
            inflater.inflate(com.telvofen.time.ui.R.menu.menu_entry_capture_more, menu);

            MenuItem add = menu.findItem(com.telvofen.time.ui.R.id.add);
            add.setTitle(TranslationService.getTranslation(Translations.MENU_ADD));
        } else {
            inflater.inflate(com.telvofen.time.ui.R.menu.menu_capture_more, menu);

            MenuItem addToExist = menu.findItem(com.telvofen.time.ui.R.id.add_to_existing_entry);
            addToExist.setTitle(TranslationService.getTranslation(Translations.MENU_ADD_TO_EXISTING_ENTRY));
            // The add-to-existing item is hidden when no unreleased entry exists for the date,
            // since the list screen it opens would have nothing to add to.
            boolean hasUnreleasedEntries = ServiceManager.getEntryService().unreleasedEntriesExistForDate(from);
            addToExist.setVisible(hasUnreleasedEntries);

            MenuItem addToNew = menu.findItem(com.telvofen.time.ui.R.id.add_to_new_entry);
            addToNew.setTitle(TranslationService.getTranslation(Translations.MENU_ADD_TO_NEW_ENTRY));
        }

        MenuItem delete = menu.findItem(com.telvofen.time.ui.R.id.delete_capture);
        delete.setTitle(TranslationService.getTranslation(Translations.MENU_DELETE));
        return true;
    }

    /**
     * Returning false means the menu is not rebuilt after creation, so the visibility chosen in
     * onCreateActionMode holds for the whole action mode.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
        // The selection is read once here and reused by the add-to-existing, add-to-new and delete
        // branches.
        final List<ProposedEntry> selected = treeView.getSelectedValue(ProposedEntry.class);
        ArrayList<String> ids = new ArrayList<>(selected.size());

        Bundle args = new Bundle();
        switch (menuItem.getItemId()) {
            case com.telvofen.time.ui.R.id.add: //return to the time entry screen with accepted captured entries
                // Posts the selected entries to whoever listens for AddProposedEntriesEvent, then
                // pops this fragment so the user is back on the entry form.
                EventBus.getDefault().post(new AddProposedEntriesEvent(treeView.getSelectedValue(ProposedEntry.class)));
                // remove captured entries
                getActivity().getSupportFragmentManager().popBackStack();
                actionMode.finish();
                return true;
            case com.telvofen.time.ui.R.id.add_to_existing_entry: //show list of entries for the date from the capture screen
                // Passes only the IDs of the selection to the list fragment and adds the
                // replacement to the back stack, so Back returns here and onResume rebuilds the
                // tree.
                final Fragment fragment = new CapturedEntriesListFragment();
                for (ProposedEntry proposedEntry : selected) {
                    ids.add(proposedEntry.getId());
                }

                args.putStringArrayList(ARG_PROPOSED_ENTRY_IDS, ids);
                fragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(com.telvofen.time.ui.R.anim.slide_in_in, com.telvofen.time.ui.R.anim.slide_in_out,
                        com.telvofen.time.ui.R.anim.slide_out_in, com.telvofen.time.ui.R.anim.slide_out_out);
                transaction.replace(com.telvofen.time.ui.R.id.fragment, fragment, CapturedEntriesListFragment.Companion.getTAG());
                transaction.addToBackStack(CapturedEntriesListFragment.Companion.getTAG());
                transaction.commit();

                actionMode.finish();
                return true;
            case com.telvofen.time.ui.R.id.add_to_new_entry:
                LocalDate workdate;
                // Uses the captured date as the work date when its interval counts as one day and
                // the limit-scope check returns 0; in any other case the entry service computes
                // the work date from that interval.
                if (Days.daysIn(from.toInterval()).getDays() == 1 &&
                        SettingsUtils.isDateOutsideLimitScopes(from) == 0) {
                    workdate = from;
                } else {
                    workdate = ServiceManager.getEntryService().calculateWorkDate(from.toInterval());
                }

                // The same single-interval flag is passed to both creating and merging the entry,
                // so the two calls agree on the entry's interval layout.
                boolean singleIntervalMode = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();

                Entry entry = ServiceManager.getEntryService().getNewEntry(workdate,
                        this.preferencesManager.getTimekeeperId(), this.preferencesManager.getOperatorId(), singleIntervalMode);
                ServiceManager.getEntryService().mergeEntryWithProposedEntries(getActivity(), entry, selected, singleIntervalMode);
                // A one-time sync is scheduled after the merge has been saved locally.
                SyncWorkerScheduler.INSTANCE.scheduleOneTimeSync(getActivity(), this.preferencesManager);
                // If a dialog with the amount-corrected tag is present after the merge, finishing
                // the activity is deferred until its first button is pressed so the warning stays
                // visible; otherwise the activity finishes at once.
                final WarningDialog warningDialog = (WarningDialog) getActivity().getSupportFragmentManager()
                        .findFragmentByTag(LDialogFragment.TAG.ENTRY_AMOUNT_CORRECTED_DIALOG.name());

                if (warningDialog != null) {
                    warningDialog.getButton(0).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            warningDialog.dismiss();
                            getActivity().finish();
                        }
                    });
                } else {
                    getActivity().finish();
                }
                actionMode.finish();

                return true;
            case com.telvofen.time.ui.R.id.delete_capture:
                final List<ProposedEntry> items = treeView.getSelectedValue(ProposedEntry.class);
                // The contact ID is derived from the selected items and may yield no contact; the
                // dialog and the message below both accept that.
                final Contact contact = ServiceManager.getContactService()
                        .getContactById(CaptureUtils.getContactId(items));
                final CaptureExclusionDialog captureDialog = CaptureExclusionDialog.captureExclusionDialog(
                        this.serverCapabilitiesProvider, items, contact);

                // One listener serves both the positive and negative buttons of the exclusion
                // dialog; which tells them apart. When which is 1 the exclusion is by contact
                // (message names the contact, or is empty without one); otherwise it covers just
                // these items, with a singular or plural message chosen by item count.
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        final YesNoDialog yesNoDialog = new YesNoDialog();
                        String message;
                        if (which == 1) {
                            message = contact != null ? TranslationService.getTranslation(
                                    Translations.EXCLUDE_ENTRIES_BY_CONTACT_DIALOG_MESSAGE, contact.getName()) : "";
                        } else {
                            message = TranslationService.getTranslation(items.size() == 1
                                    ? Translations.EXCLUDE_ENTRY_DIALOG_MESSAGE
                                    : Translations.EXCLUDE_ENTRIES_DIALOG_MESSAGE);
                        }

                        yesNoDialog.setMessage(message);
                        // Only after this confirmation are the items excluded: the action mode is
                        // closed, both reload flags are set, the exclusion is stored with which ==
                        // 1 as the by-contact flag, the loader is restarted and a sync is
                        // scheduled.
                        yesNoDialog.setPositiveListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                                actionMode.finish();
                                forceReload = true;
                                captureForceReload = true;
                                ServiceManager.getProposedEntryService()
                                        .excludeCapturedEntries(items, which == 1,
                                                preferencesManager.getTimekeeperId());
                                restartLoader();
                                SyncWorkerScheduler.INSTANCE.scheduleOneTimeSync(getActivity(), preferencesManager);
                            }
                        });

                        yesNoDialog.setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION));
                        yesNoDialog.setPositiveCaption(TranslationService.getTranslation(Translations.BTN_EXCLUDE_CAPTION));
                        // Allowing state loss lets the confirmation appear even if the activity
                        // state has already been saved.
                        yesNoDialog.showAllowingStateLoss(getActivity().getSupportFragmentManager(),
                                LDialogFragment.TAG.EXCLUDE_DIALOG.name());
                    }
                };
                captureDialog.setNegativeListener(onClickListener);
                captureDialog.setPositiveListener(onClickListener);
                // The neutral button deletes the selection directly, without a second
                // confirmation.
                captureDialog.setNeutralListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        actionMode.finish();
                        deleteEntries(items);
                    }
                });
                captureDialog.showAllowingStateLoss(getActivity().getSupportFragmentManager(),
                        LDialogFragment.TAG.DELETE_CAPTURE_ITEM_DIALOG.name());
                return true;
        }
        return false;
    }

    /**
     * Sets both flags before restarting so the loaded result replaces the current tree instead of
     * being ignored.
     */
    private void deleteEntries(final List<ProposedEntry> items) {
        ServiceManager.getProposedEntryService().deleteProposedEntries(items);
        forceReload = true;
        captureForceReload = true;
        restartLoader();
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Leaving the action mode turns off the checkboxes; treeView exists here because the mode
        // can only be started from the tree.
        treeView.setSelectionModeEnabled(false);
    }

    @Override
    public Loader<CapturedTimeTreeLoader.CapturedTimeData> onCreateLoader(int id, Bundle args) {
        // The id and args parameters are ignored; the loader is built from the current from and
        // proposedEntryIds.
        return new CapturedTimeTreeLoader(getActivity(), from, proposedEntryIds);
    }

    @Override
    public void onLoadFinished(Loader<CapturedTimeTreeLoader.CapturedTimeData> loader, CapturedTimeTreeLoader.CapturedTimeData data) {
        // When a tree exists and forceReload is false the loaded data is not shown. Otherwise the
        // container is cleared, a new tree is built from the proposed entries, long-click handling
        // is added unless read-only, and only the first level is expanded.
        if (treeView == null || (treeView != null && forceReload)) {
            capturedContainer.removeAllViews();
            TreeNode proposedTree = ProposedEntryUtils.getProposedTree(
                    this.getActivity(),
                    this.preferencesManager,
                    data.getProposedEntries());

            treeView = new AndroidTreeView(getActivity(), proposedTree);
            if (!isReadOnly) {
                updateLongClickHandler(proposedTree);
                treeView.setLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ((AppCompatActivity) getActivity()).startSupportActionMode(CapturedEntriesFragment.this);
                        return true;
                    }
                });
            }
            treeView.setDefaultContainerStyle(com.telvofen.time.ui.R.style.TreeNodeStyleCustom);
            treeView.expandLevel(1);
            capturedContainer.addView(treeView.getView());
            if (captureForceReload){
                captureForceReload = false;
            }
        }
    }

    /**
     * Nothing is held from the loader's data, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<CapturedTimeTreeLoader.CapturedTimeData> loader) {

    }

    @Override
    protected boolean useEventBus() {
        return true;
    }
}
