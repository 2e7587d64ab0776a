/*
 * Drives an editable form for a time entry. A subclass supplies the entry through getGenericEntry
 * and builds the form view in entryFormOnCreateView, and this class wires up narrative editing,
 * user-field rows, tooltips and navigation to picker screens. Picker screens and dialogs report
 * back by posting SaveEntryDataEvent on the EventBus; on(SaveEntryDataEvent) routes each event to
 * a save method that updates the entry and ufHolder and usually recomputes the rounded amount
 * through updateEntryData. Validation notes and restriction messages appear in a WebView tooltip,
 * which a tap on it or a touch outside it dismisses. Force-code state, cursor position, tooltip
 * text and the focused field are carried across recreation in the saved-instance Bundle.
 */
package com.telvofen.time.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvofen.time.core.exception.DayMaxReachedException;
import com.telvofen.time.core.model.entity.AbstractEntry;
import com.telvofen.time.core.model.entity.Billable;
import com.telvofen.time.core.model.entity.Client;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.model.entity.Matter;
import com.telvofen.time.core.model.entity.RestrictedValidation;
import com.telvofen.time.core.model.entity.UserFieldEntity;
import com.telvofen.time.core.model.entity.UserFieldValue;
import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.core.model.entity.Validation.ValidationPriority;
import com.telvofen.time.core.model.udf.UFResultHolder;
import com.telvofen.time.core.model.udf.UserField;
import com.telvofen.time.core.model.udf.ValidationUserField;
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.settings.EntryFutureLimitProvider;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.settings.SettingsServiceWrapper;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.DeviceUtils;
import com.telvofen.time.core.utils.EqualsUtil;
import com.telvofen.time.core.utils.IDeviceInfo;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.IntervalsUtils;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.core.utils.RoundingUtils;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.synchronization.EntitiesCreatorServiceImpl;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.dialog.lsupport.DatePickerDialog;
import com.telvofen.time.ui.dialog.lsupport.DateUserFieldDialog;
import com.telvofen.time.ui.dialog.lsupport.NumpadLDialog;
import com.telvofen.time.ui.event.SaveEntryDataEvent;
import com.telvofen.time.ui.event.TooltipEvent;
import com.telvofen.time.ui.formatters.IdNameFormatter;
import com.telvofen.time.ui.model.NameDisplay;
import com.telvofen.time.ui.utils.UIUtils;
import com.telvofen.time.ui.view.EntryForm;
import com.telvofen.time.ui.view.SwipeDismissTouchListener;
import com.telvofen.time.ui.view.TouchableFrameLayout;
import com.telvofen.time.ui.view.udf.FreeForm;
import com.telvofen.time.ui.view.udf.TextForm;
import com.telvofen.time.ui.view.udf.UserFieldForm;
import com.telvofen.time.utils.EntryUtils;
import com.telvofen.time.utils.NarrativeCodesProcessor;
import com.telvofen.time.utils.NarrativeForceCodesProcessor;
import com.telvofen.time.utils.comment.HelperFunctions;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.LocalDate;

public abstract class EntryFormFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Key under which onSaveInstanceState stores the entry; onClick also uses it to pass the entry
     * to the e-billing screen.
     */
    public static final String ARG_ENTRY = "entry";
    public static final String ARG_MEMO = "memo";

    /**
     * Keys for state that only this class writes in onSaveInstanceState and reads back in
     * onCreate.
     */
    private static final String ARG_TOOLTIP = "tooltipVisible";
    private static final String ARG_FOCUSED_FIELD_INDEX = "focusedFieldIndex";

    protected static final Logger LOG = Logger.getLogger(EntryFormFragment.class.getSimpleName(),
            TelvoFenLoggerFactory.getInstance());

    /**
     * Menu item ids. This class adds only ACTION_NARRATIVE_CODES to the menu; the remaining ids
     * are available to subclasses.
     */
    protected static final int ACTION_SAVE = 0;
    protected static final int ACTION_DELETE = 1;
    protected static final int ACTION_RELEASE = 2;
    protected static final int ACTION_NARRATIVE_CODES = 3;
    protected static final int ACTION_APPLY_TEMPLATE = 4;
    protected static final int ACTION_INTERVALS = 5;

    protected EntryForm entryForm;
    protected PreferencesManager preferencesManager;
    protected IdNameFormatter idNameFormatter;

    /**
     * Working set of user fields keyed by level. saveClient, saveMatter and updateUserFields
     * replace or merge it, and every amount recomputation reads validations through it.
     */
    protected UFResultHolder ufHolder;
    /**
     * Baseline user-field state handed to entryForm.fillUserFields. This class never assigns these
     * fields, so a subclass has to set them.
     */
    protected UFResultHolder originalUserFieldsHolder;
    protected Map<Integer, Object> originalUserFields;

    protected NarrativeForceCodesProcessor narrativeForceCodesProcessor;
    private NarrativeCodesProcessor narrativeCodesProcessor;
    protected ServerCapabilitiesProvider serverCapabilitiesProvider;

    /**
     * Text of the tooltip currently on screen, or null while it is hidden. It is written to the
     * Bundle only if the tooltip view is visible.
     */
    private String tooltip;
    private WebView tooltipView;
    /**
     * Child index in the user-fields layout that had focus. -1 means none, and a value equal to
     * the child count means the narrative field.
     */
    private int focusedFieldIndex = -1;
    /**
     * When true, onStart skips narrative normalization and the text watcher, rows are disabled
     * instead of clickable, and onClick returns at once.
     */
    protected boolean readOnlyEntry = false;

    /**
     * Cursor position in the narrative that NCFieldTextWatcher records and passes to
     * narrative-code processing.
     */
    protected int ncFieldCursorPosition = 0;
    private NCFieldTextWatcher ncFieldTextWatcher;
    private IDeviceInfo deviceInfo = DeviceUtils.getInstance();

    /**
     * Relays the time picked on the numpad dialog as event code 6, which on(SaveEntryDataEvent)
     * routes to saveAmount. The same instance is attached whether showNumPad creates the dialog or
     * init finds an existing one.
     */
    private final NumpadLDialog.NumpadActionListener numpadActionListener =
            dialogTime -> EventBus.getDefault().post(new SaveEntryDataEvent(6, dialogTime));

    @Override
    protected boolean hasOptionMenu() {
        return true;
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These helpers are built before the saved-state branch because idNameFormatter and the
        // processors are needed as soon as the view exists.
        preferencesManager = new PreferencesManager(getActivity());
        serverCapabilitiesProvider = new ServerCapabilitiesDataProvider(preferencesManager);
        // The name display mode comes from preferences, with NameDisplay.NAME_ID as the default,
        // and the validation id regex from settings.
        idNameFormatter = new IdNameFormatter(
                preferencesManager.getNameDisplayId(NameDisplay.NAME_ID.getId()), SettingsService.validationIdRegex());

        // On recreation the force-codes processor, tooltip text and focused index come back from
        // the Bundle; on a fresh start only a new processor is made.
        if(savedInstanceState != null) {
            narrativeForceCodesProcessor = NarrativeForceCodesProcessor.restoreFromBundle(getActivity(), savedInstanceState);
            tooltip = savedInstanceState.getString(ARG_TOOLTIP);
            focusedFieldIndex = savedInstanceState.getInt(ARG_FOCUSED_FIELD_INDEX, -1);
        } else {
            narrativeForceCodesProcessor = new NarrativeForceCodesProcessor(getActivity());
        }
        // The narrative-codes processor receives the same force-codes processor instance, so both
        // act on one shared state.
        narrativeCodesProcessor = new NarrativeCodesProcessor(new SettingsServiceWrapper(), ServiceManager.getNarrativeService(), narrativeForceCodesProcessor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start: rows are rebuilt, the narrative is normalized and pushed into the
        // view, and the text watcher is reattached.
        GenericEntry entry = getGenericEntry();
        // Rebuilds the user-field rows from ufHolder, so a subclass must have set ufHolder and
        // entryForm before the fragment starts.
        updateUserFieldsView();
        if (HelperFunctions.isCommentMustBeShown()) {
            updateCommentView(entryForm.getCommentView());
        }
        EditText narrativeView = entryForm.getNarrativeEditText();

        if (!readOnlyEntry) {
            if (!SettingsService.allowReturns()) {
                UIUtils.disableReturnsForMultiline(narrativeView);
            }

            // Each <br> tag, in any letter case, becomes a newline, so "a<BR>b" shows as two
            // lines.
            if (entry.getNarrative() != null) {
                String narrative = entry.getNarrative();
                entry.setNarrative(narrative.replaceAll("(?i)<br>", "\n"));

                // When returns are not allowed, each line break becomes one space; the alternation
                // lists \r\n first so "a\r\nb" becomes "a b" and not "a  b".
                if (!SettingsService.allowReturns()) {
                    entry.setNarrative(entry.getNarrative().replaceAll("\\r\\n|\\r|\\n", " "));
                }

                // Only a first character that is a letter and not already upper case is changed:
                // "abc" becomes "Abc", while "1abc" and "Abc" stay as they are.
                if (SettingsService.capitalizeFirstLetter() && entry.getNarrative().length() > 0) {
                    narrative = entry.getNarrative();
                    char firstChar = narrative.charAt(0);

                    if (Character.isLetter(firstChar) && !Character.isUpperCase(firstChar)) {
                        narrative = narrative.substring(0, 1).toUpperCase() + narrative.substring(1);
                        entry.setNarrative(narrative);
                    }
                }
            }

            // The AllCaps filter only affects text typed from now on, so the existing narrative is
            // upper-cased separately.
            if (SettingsService.isForceUppercaseNarrative()) {
                narrativeView.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

                if (entry.getNarrative() != null) {
                    entry.setNarrative(entry.getNarrative().toUpperCase());
                }
            }
        }
        // Drops any watcher from an earlier start so watchers do not stack and setText below does
        // not feed the old watcher.
        if (ncFieldTextWatcher != null) {
            narrativeView.removeTextChangedListener(ncFieldTextWatcher);
            ncFieldTextWatcher = null;
        }
        // The text is set while no watcher is attached, so loading it neither writes back to the
        // entry nor triggers narrative-code processing.
        narrativeView.setText(entry.getNarrative());
        if (!readOnlyEntry) {
            ncFieldTextWatcher = new NCFieldTextWatcher(entry, narrativeCodesProcessor, narrativeView);
            narrativeView.addTextChangedListener(ncFieldTextWatcher);

            // Each time the narrative gains focus, force codes are applied to it.
            narrativeView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    populateForceCodes(narrativeView);
                }
            });
            // Opening the keyboard is a one-time request; the flag is cleared so later starts do
            // not reopen it.
            if (narrativeForceCodesProcessor.showKeyboard()) {
                narrativeView.requestFocus();
                DeviceUtils.getInstance().showKeyboard(getActivity(), narrativeView);
                narrativeForceCodesProcessor.setShowKeyboard(false);
            }
            // Uses the saved cursor only if it is set and within the text, otherwise the end: a
            // saved 12 with 8 characters of text gives 8, and -1 also gives 8.
            int setSelection = (narrativeForceCodesProcessor.getCursorPosition() != -1
                    && narrativeForceCodesProcessor.getCursorPosition() <= narrativeView.length()) ?
                    narrativeForceCodesProcessor.getCursorPosition() : narrativeView.length();
            Selection.setSelection(narrativeView.getEditableText(), setSelection);
        }
    }

    /**
     * Lets the force-codes processor rewrite the entry narrative using the current validations,
     * then copies the result into the view only if it changed.
     */
    protected void populateForceCodes(EditText narrativeView) {
        GenericEntry entry = getGenericEntry();
        narrativeForceCodesProcessor.processForceCodes(entry, ServiceManager.getUserFieldsService().getEntryValidations(entry, ufHolder));
        if (!TextUtils.equals(entry.getNarrative(), narrativeView.getText().toString())) {
            // The tag is true only while the text is replaced programmatically here, and is reset
            // to false right after.
            narrativeView.setTag(true);
            narrativeView.setText(entry.getNarrative());
            narrativeView.setTag(false);
            // Moving the cursor to the end is posted to run after the current message, once the
            // new text has been applied.
            new Handler().post(() -> {
                narrativeForceCodesProcessor.setCursorPosition(narrativeView.length());
                Selection.setSelection(narrativeView.getEditableText(), narrativeView.length());
            });
        }
    }

    /**
     * The entry being edited. Nearly every method here reads it again instead of caching it, so it
     * must stay the same object for the fragment's life.
     */
    protected abstract GenericEntry getGenericEntry();

    /**
     * Merges user fields into the entry and sets the amount to roundTime of manual adjustment plus
     * interval total. For example, an adjustment of 5 and an interval total of 10 hand 15 to
     * roundTime; the subclass hook runs last.
     */
    protected void updateEntryData() {
        GenericEntry entry = getGenericEntry();
        updateUserFields();

        Map<Validation.ValidationPriority, Validation> entryValidations =
                ServiceManager.getUserFieldsService().getEntryValidations(entry, ufHolder);
        boolean isSingleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();

        entry.setAmount(RoundingUtils.roundTime(entryValidations, entry.getManualAdjustment() +
                IntervalsUtils.getTotalTimeForEntryIntervals(entry.getIntervals(), isSingleInterval)));

        updateAdditionalEntryData();
    }

    /**
     * Clears the entry's user-field values, adds to ufHolder any field the entry defines at a
     * level ufHolder lacks (existing levels are kept), then writes each field value that is not
     * null back into the entry.
     */
    private void updateUserFields() {
        GenericEntry entry = getGenericEntry();
        entry.clearUserFieldValueHolder();

        Map<Integer, UserField> holderFields = ufHolder.getUserFieldsMap();

        UFResultHolder entryHolder = ServiceManager.getUserFieldsService().getUserFields(getGenericEntry());
        entryHolder.getUserFieldsMap().values()
                .stream()
                .filter(userField -> !holderFields.containsKey(userField.getLevel()))
                .forEach(userField -> ufHolder.addUserField(userField.getLevel(), userField));

        //copy the holder's uf values into the entry
        holderFields.values()
                .stream()
                .filter(userField -> userField.getValue() != null)
                .forEach(userField -> getGenericEntry().addUserFieldValueHolder(userField.getLevel(), userField.getValueIdentifier()));

        // Save handlers can run while no view exists, so the rows are rebuilt only if the form is
        // present.
        if (entryForm != null) {
            updateUserFieldsView();
        }
    }

    /**
     * Rebuilds every user-field row from scratch: the layout is emptied and each adapter row is
     * created anew (no recycled view) and followed by a separator view.
     */
    private void updateUserFieldsView() {
        GenericEntry entry = getGenericEntry();
        entryForm.getUserFieldsListAdapter().setData(ufHolder.getUserFieldsList());
        entryForm.getUserFieldsLayout().removeAllViews();
        for (int i = 0; i < entryForm.getUserFieldsListAdapter().getCount(); i++) {
            final UserFieldForm userFieldView = entryForm.getUserFieldsListAdapter().getView(i, null, null);
            final int level = userFieldView.getLevel();
            UserField userField = ufHolder.getUserField(level);
            if (userField.getType() == UserFieldEntity.UserFieldType.LIST) {
                // A list-type row can be swiped away only in an editable entry whose value at that
                // level is non-empty. Dismissing clears the fields that depend on the selected
                // value, recomputes the amount and refreshes the hours display.
                userFieldView.setOnTouchListener(new SwipeDismissTouchListener(
                        userFieldView,
                        null,
                        new SwipeDismissTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(Object token) {
                                return !readOnlyEntry && !TextUtils.isEmpty((String) entry.getUserFieldValue(level));
                            }

                            @Override
                            public void onDismiss(View view, Object token) {
                                ServiceManager.getUserFieldsService().clearDependencies(entry,
                                        (Validation) ufHolder.getUserField(level).getValue(), ufHolder);
                                updateEntryData();
                                entryForm.getHoursLayout().setHours(entry.getAmount(), entry.isCorrection());
                            }
                        }));
            } else if (userField.getType() == UserFieldEntity.UserFieldType.FREEFORM) {
                // A free-form row can be swiped away only if editable and non-empty; dismissing
                // only clears its text and does not recompute anything. Rows of other types get no
                // swipe handling.
                userFieldView.setOnTouchListener(new SwipeDismissTouchListener(
                        userFieldView,
                        null,
                        new SwipeDismissTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(Object token) {
                                return !readOnlyEntry && !TextUtils.isEmpty(userFieldView.getValue());
                            }

                            @Override
                            public void onDismiss(View view, Object token) {
                                ((FreeForm) userFieldView).clear();
                            }
                        }));
            }
            if (!readOnlyEntry) {
                // Clicks land in onClick, where the default branch reads the row's tag as its
                // UserField.
                userFieldView.setOnClickListener(this);
            } else {
                userFieldView.setEnabled(false);
            }
            userFieldView.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.entry_details_item_height));
            entryForm.getUserFieldsLayout().addView(userFieldView);

            // add separator
            View separator = new View(getActivity());
            separator.setBackgroundColor(getResources().getColor(com.telvofen.time.R.color.entry_details_separator_bg));
            separator.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(com.telvofen.time.R.dimen.entry_details_separator_height)));
            entryForm.getUserFieldsLayout().addView(separator);
        }
    }

    protected abstract void showIntervalsFragment(GenericEntry entry, boolean readOnly);

    protected abstract void updateAdditionalEntryData();

    public abstract View entryFormOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = entryFormOnCreateView(inflater, container, savedInstanceState);
        init(view);
        return getViewWrappedWithTouchableLayout(view);
    }

    /**
     * Wraps the form in a layout that sees every touch first, so a touch anywhere outside the
     * tooltip can hide it.
     */
    private View getViewWrappedWithTouchableLayout(View view) {
        TouchableFrameLayout touchableLayout = new TouchableFrameLayout(getActivity());
        touchableLayout.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        touchableLayout.setCustomOnTouchListener(event -> {
            if (tooltipView.getVisibility() == View.VISIBLE) {
                int[] location = new int[2];
                tooltipView.getLocationOnScreen(location);
                int tooltipViewVerticalLeftPosition = location[0];
                int tooltipViewVerticalTopPosition = location[1];
                int rawX = (int) event.getRawX();
                int rawY = (int) event.getRawY();
                // The right edge counts as inside and the bottom edge does not. For a tooltip at
                // (0,100) sized 300x200, a touch at (150,299) keeps it and one at (150,300) hides
                // it.
                boolean clickOnWebView = (rawX >= tooltipViewVerticalLeftPosition) && (rawX <= tooltipViewVerticalLeftPosition + tooltipView.getWidth()) &&
                        (rawY >= tooltipViewVerticalTopPosition) && (rawY < tooltipViewVerticalTopPosition + tooltipView.getHeight());
                if (!clickOnWebView) {
                    hideTooltipView();
                }
            }
        });
        return touchableLayout;
    }

    private void init(View view) {
        ScrollView sv = view.findViewById(R.id.entry_form_scroll);
        // The scroll view can take focus itself before its children do.
        sv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        sv.setFocusableInTouchMode(true);
        narrativeForceCodesProcessor.setNarrativeEt(entryForm.getNarrativeEditText());
        // On a dual-panel device, a numpad dialog that the fragment manager restored does not keep
        // the listener set on the old instance, so it is attached again here.
        if (deviceInfo.isDualPanel()) {
            NumpadLDialog numpadLDialog = (NumpadLDialog) requireActivity().getSupportFragmentManager().findFragmentByTag(NumpadLDialog.TAG);
            if (numpadLDialog != null) {
                numpadLDialog.setNumpadActionListener(numpadActionListener);
            }
        }
        tooltipView = view.findViewById(R.id.tooltip);
        // The tooltip starts hidden; showTooltip below makes it visible only when there is text to
        // show.
        tooltipView.setVisibility(View.GONE);
        new WebViewClicker().start();

        // Text restored from the Bundle is shown again as it was; otherwise the notes are checked
        // starting from the client level.
        if (tooltip != null) {
            showTooltip(tooltip);
        } else {
            showTooltipIfNeeded(Validation.ValidationPriority.CL);
        }
    }

    @Override
    public void onClick(View v) {
        BaseFragment fragment = null;
        String tag = null;
        GenericEntry entry = getGenericEntry();
        // Read-only entries ignore every tap, including taps on the date, hours and comment.
        if (readOnlyEntry) return;

        DeviceUtils.getInstance().hideKeyboard(requireContext(), entryForm.getNarrativeEditText().getWindowToken());
        Bundle args = new Bundle();
        switch (v.getId()) {
            case com.telvofen.time.R.id.entry_details_workdate:
                // The date picker applies only to Entry instances and opens only if one is not
                // already showing, so a double tap opens a single dialog.
                if ((entry instanceof Entry)
                        && requireActivity().getSupportFragmentManager().findFragmentByTag(DatePickerDialog.TAG) == null) {
                    DatePickerDialog dialog = new DatePickerDialog();

                    // The billable type decides the future-date limit that the picker enforces.
                    Billable.BillableType billableType = ServiceManager.getEntryService()
                            .getBillableTypeForEntry(entry,
                                    SettingsService.isAllowUnrestrictedBillableOverrides());
                    dialog.setFutureLimitProvider(new EntryFutureLimitProvider(new SettingsServiceWrapper(), billableType));
                    dialog.setTitle(TranslationService.getTranslation(Translations.WORK_DATE_DIALOG_CAPTION));
                    dialog.setPositiveCaption(TranslationService.getTranslation(Translations.BTN_SET_CAPTION));
                    dialog.setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION));
                    dialog.setCurrentDate(((Entry) entry).getWorkDate());


                    dialog.showAllowingStateLoss(requireActivity().getSupportFragmentManager(), DatePickerDialog.TAG);
                }
                break;
            case com.telvofen.time.R.id.entry_details_matter_layout:
                fragment = new MatterCursorFragment();
                // The matter picker gets the current client to filter by and the key of the
                // current matter, or null if there is none.
                args.putSerializable("client", entry.getClient());
                args.putString("validation_pk", entry.getMatter() != null ? entry.getMatter().getPrimaryKey() : null);
                tag = MatterCursorFragment.Companion.getTAG();
                break;
            case com.telvofen.time.R.id.entry_details_client_layout:
                fragment = new ClientCursorFragment();
                args.putString("validation_pk", entry.getClient() != null ? entry.getClient().getPrimaryKey() : null);
                tag = ClientCursorFragment.Companion.getTAG();
                break;
            case com.telvofen.time.R.id.entry_details_hours:
                showNumPad(entry);
                break;
            case com.telvofen.time.R.id.entry_ebilling_layout:
                fragment = new EBHFragment();
                args.putSerializable(ARG_ENTRY, entry);
                tag = EBHFragment.TAG;
                break;
            // If returns are allowed, stored <br> tags are turned into newlines for editing;
            // otherwise the comment is passed unchanged.
            case com.telvofen.time.R.id.comment_field:
                fragment = new CommentFragment();
                String commentField = getGenericEntry().getComment();
                String value = null;
                if (commentField != null && SettingsService.allowReturns()) {
                    value = commentField.replace("<br>", "\n");
                }
                args.putString(Intent.EXTRA_TEXT, value != null ? value : commentField);
                tag = CommentFragment.TAG;
                break;
            default:
                // Any other id is taken as a user-field row whose tag holds its UserField. List
                // fields open a value list, date fields open a dialog in the child fragment
                // manager, and other types do nothing.
                UserField userField = (UserField) v.getTag();
                if (userField.getType().equals(UserFieldEntity.UserFieldType.LIST)) {
                    fragment = new UserFieldValuesCursorFragment();
                    args.putSerializable("userfield", userField);
                    tag = UserFieldValuesCursorFragment.Companion.getTAG();
                } else if (userField.getType().equals(UserFieldEntity.UserFieldType.DATE)) {
                    DateUserFieldDialog dialog = new DateUserFieldDialog();
                    dialog.setUserField(userField);
                    dialog.setTitle(userField.getNote());
                    dialog.setPositiveCaption(TranslationService.getTranslation(Translations.BTN_SET_CAPTION));
                    dialog.setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION));
                    dialog.showAllowingStateLoss(getChildFragmentManager(), DateUserFieldDialog.TAG);
                }
                break;
        }

        // Before the form is replaced, its current values are written into the entry so they are
        // still there when the user comes back.
        if (fragment != null) {
            entryForm.fillUserFields(entry, originalUserFieldsHolder, originalUserFields);
            fragment.setArguments(args);

            FragmentTransaction ft =  requireActivity().getSupportFragmentManager().beginTransaction();

            ft.setCustomAnimations(R.anim.slide_in_in, R.anim.slide_in_out, R.anim.slide_out_in, R.anim.slide_out_out);
            ft.replace(R.id.fragment, fragment, tag);
            ft.addToBackStack(tag);
            ft.commit();
        }
    }

    /**
     * The numpad receives the entry's amount and the rest of that day's total; entries that are
     * not Entry instances get a day total of 0.
     */
    private void showNumPad(final GenericEntry entry) {
        long dayAmountWithoutEntry = 0;
        if (entry instanceof Entry) {
            boolean isSingleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
            // Corrections are compared against the day's negative total, other entries against the
            // day total computed with the single-interval setting.
            if (entry.isCorrection()) {
                dayAmountWithoutEntry =
                        ServiceManager.getEntryService().getDayNegativeAmountWithoutEntry(((Entry) entry).getWorkDate(),
                                entry.getId());
            } else {
                dayAmountWithoutEntry = ServiceManager.getEntryService()
                        .getDayAmountWithoutEntry(((Entry) entry).getWorkDate(), entry.getId(), isSingleInterval);
            }
        }

        if (DeviceUtils.getInstance().isDualPanel()) {
            // show the numpad dialog only if it is not shown yet
            if (requireActivity().getSupportFragmentManager().findFragmentByTag(NumpadLDialog.TAG) == null) {
                NumpadLDialog dialog = new NumpadLDialog();
                dialog.setTime(entry.getAmount());
                dialog.setTotalTime(dayAmountWithoutEntry);
                dialog.setNegative(entry.isCorrection());
                dialog.setPositiveCaption(TranslationService.getTranslation(Translations.BTN_SET_CAPTION));
                dialog.setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION));
                dialog.showAllowingStateLoss(requireActivity().getSupportFragmentManager(), NumpadLDialog.TAG);
                // The listener is attached after the dialog is shown; picked times come back as
                // event code 6.
                dialog.setNumpadActionListener(numpadActionListener);
            }
        } else {
            // On single-panel devices the numpad replaces this fragment and joins the back stack;
            // form values are saved into the entry first.
            Fragment fragment = new NumpadFragment();
            Bundle args = new Bundle();
            args.putLong("time", entry.getAmount());
            args.putLong("total_time", dayAmountWithoutEntry);
            args.putBoolean("is_negative", entry.isCorrection());

            entryForm.fillUserFields(entry, originalUserFieldsHolder, originalUserFields);
            fragment.setArguments(args);
            FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_in, R.anim.slide_in_out, R.anim.slide_out_in, R.anim.slide_out_out);
            ft.replace(R.id.fragment, fragment, NumpadFragment.TAG);
            ft.addToBackStack(NumpadFragment.TAG);
            ft.commit();
        }
    }

    @Override
    public void onPause() {
        // The cursor is saved before the view goes away, so onStart can put it back on return.
        narrativeForceCodesProcessor.setCursorPosition(Selection.getSelectionStart(
                entryForm.getNarrativeEditText().getEditableText()));
        super.onPause();
        DeviceUtils.getInstance().hideKeyboard(requireContext(), entryForm.getNarrativeEditText().getWindowToken());
        // Any open force-codes dialog is closed so it does not outlive the paused screen.
        narrativeForceCodesProcessor.dismissDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the focused field, the entry, a visible tooltip and the force-codes state.
        GenericEntry entry = getGenericEntry();
        if (entryForm != null) {
            entryForm.fillUserFields(entry, originalUserFieldsHolder, originalUserFields);
            int focusedIndex = -1;
            int fieldCount = entryForm.getUserFieldsLayout().getChildCount();
            // The last focused child wins, and a focused narrative overrides every row. With 3
            // rows and 3 separators (6 children), a focused narrative stores 6.
            for (int i = 0; i < fieldCount; i++) {
                if (entryForm.getUserFieldsLayout().getChildAt(i).hasFocus()) {
                    focusedIndex = i;
                }
            }
            if (entryForm.getNarrativeEditText().hasFocus()) {
                focusedIndex = fieldCount;
            }
            outState.putInt(ARG_FOCUSED_FIELD_INDEX, focusedIndex);
        }
        outState.putSerializable(ARG_ENTRY, entry);
        // A hidden tooltip is not saved, so it does not come back after recreation.
        if (tooltipView != null && tooltipView.getVisibility() == View.VISIBLE) {
            outState.putString(ARG_TOOLTIP, tooltip);
        }
        narrativeForceCodesProcessor.saveToBundle(outState);
    }


    @Override
    public void onResume() {
        super.onResume();
        restoreFocusOnField();
    }

    /**
     * An index inside the child range refocuses that child; any other index not equal to -1 falls
     * to the narrative. Stored 6 with 6 children refocuses the narrative.
     */
    private void restoreFocusOnField() {
        if (focusedFieldIndex != -1) {
            if (focusedFieldIndex < entryForm.getUserFieldsLayout().getChildCount()) {
                entryForm.getUserFieldsLayout().getChildAt(focusedFieldIndex).requestFocus();
            } else {
                entryForm.getNarrativeEditText().requestFocus();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The narrative codes item shows only for editable entries that are not corrections.
        menu.add(Menu.NONE, ACTION_NARRATIVE_CODES, Menu.NONE,
                TranslationService.getTranslation(Translations.NARRATIVE_CODES_CAPTION)).setVisible(!readOnlyEntry && !getGenericEntry().isCorrection());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ACTION_NARRATIVE_CODES) {
            // place the cursor at the end of the narrative if it is not focused
            if (!entryForm.getNarrativeEditText().isFocused()) {
                entryForm.getNarrativeEditText()
                        .setSelection(entryForm.getNarrativeEditText().getText().length());
            }
            Fragment fragment = new NarrativeListFragment();

            FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_in, R.anim.slide_in_out, R.anim.slide_out_in, R.anim.slide_out_out);
            ft.replace(R.id.fragment, fragment, NarrativeListFragment.Companion.getTAG());
            ft.addToBackStack(NarrativeListFragment.Companion.getTAG());
            ft.commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(SaveEntryDataEvent event) {
        GenericEntry entry = getGenericEntry();
        if (entry != null) {
            switch (event.getCode()) {
                case 6:
                    saveAmount(entry, (Long) event.getData());
                    break;
                case 4:
                    saveDate(entry, (LocalDate) event.getData());
                    break;
                case 7:
                    saveNarrative(entry, (String) event.getData());
                    break;
                case 1:
                    saveClient(entry, (Client) event.getData());
                    break;
                case 2:
                    saveMatter(entry, (Matter) event.getData());
                    break;
                case 9:
                    saveTemplate(entry, (EntryTemplate) event.getData());
                    break;
                case 8:
                    saveUserField(entry, (UserFieldValue) event.getData());
                    break;
                case 10:
                    saveSpecialUserFieldDate(entry, (UserField) event.getData());
                    break;
                case 12:
                    // The comment is set directly, without recomputing anything or updating the
                    // comment view.
                    entry.setComment((String) event.getData());
                    break;
            }
        }
    }

    /**
     * Stores the chosen value, then updates the dependent fields against the old value, which
     * exists only for list fields. Tooltips are checked from this field's priority onwards.
     */
    private void saveUserField(GenericEntry entry, UserFieldValue uf) {
        UserFieldValue ufv = ServiceManager.getUserFieldsService().createIfNotExists(uf);
        entry.addUserFieldValueHolder(ufv.getLevel(), ufv.getIdentifier());

        UserField oldUserField = ufHolder.getUserField(ufv.getLevel());
        UserFieldValue oldUserFieldValue = ((oldUserField.getType() == UserFieldEntity.UserFieldType.LIST) ?
                                          ((ValidationUserField) oldUserField).getValue() : null);
        ServiceManager.getUserFieldsService().updateValidation(entry, ufv, oldUserFieldValue, ufHolder);
        updateEntryData();
        showTooltipIfNeeded(ValidationPriority.fromLevel(ufv.getLevel()));
    }

    private void saveClient(GenericEntry entry, Client client) {
        // The previous matter is kept so updateValidation can compare against it once the client
        // has changed.
        Matter previousMatter = entry.getMatter();
        entry.setClient(ServiceManager.getClientService().createIfNotExists(client));
        // A matter with no client, or one whose client key differs from the new client, is
        // cleared, and its dependent fields are cleared first.
        if (entry.getMatter() != null && (entry.getMatter().getClient() == null ||
                !entry.getMatter().getClient().getPrimaryKey().equals(entry.getClient().getPrimaryKey()))) {
            ServiceManager.getUserFieldsService().clearDependencies(entry, entry.getMatter(), ufHolder);
            entry.setMatter(null);
            if (entryForm != null) {
                entryForm.getMatterLayout().setValue((String)null);
            }
        }
        // The client's default matter is used only if no matter is left after the check above.
        Matter defaultMatter = ServiceManager.getMatterService().getDefaultMatterForClient(entry.getClient());
        if (entry.getMatter() == null && defaultMatter != null) {
            entry.setMatter(defaultMatter);
            if (entryForm != null) {
                entryForm.getMatterLayout().setValue(idNameFormatter.format(defaultMatter));
            }
        }
        // ufHolder is rebuilt for the new client. If MRU fields changed the entry it is rebuilt
        // again so it reflects them.
        ufHolder =  ServiceManager.getUserFieldsService().getUserFields(entry);
        if (entry.getMatter() != null) {
            ServiceManager.getUserFieldsService().updateValidation(entry, entry.getMatter(), previousMatter, ufHolder);
            if (ServiceManager.getEntryService().updateGenericEntryWithMruFields(entry)) {
                ufHolder = ServiceManager.getUserFieldsService().getUserFields(entry);  //refresh
            }
        }
        updateEntryData();
        showTooltipIfNeeded(ValidationPriority.CL);
    }

    /**
     * Persists the matter and its client, then switches the entry's client when the matter belongs
     * to a different one.
     */
    private void saveMatter(GenericEntry entry, Matter matter) {
        Validation previousClient = entry.getClient();
        Matter newMatter = ServiceManager.getMatterService().createIfNotExists(matter);
        if (newMatter != null) {
            newMatter.setClient(ServiceManager.getClientService().createIfNotExists(newMatter.getClient()));
            if (entryForm != null) {
                entryForm.getMatterLayout().setValue(idNameFormatter.format(newMatter.getIdentifier(), newMatter.getName()));
            }
        }

        entry.setMatter(newMatter);
        // Tooltips start at the matter level unless the client also changed, in which case they
        // start at the client level.
        ValidationPriority showingTip = ValidationPriority.MA;
        Client matterClient = entry.getMatter().getClient();
        if (matterClient != null && (previousClient == null || !previousClient.getIdentifier().equals(
                        matterClient.getIdentifier()))) {
            entry.setClient(matterClient);
            if (entryForm != null) {
                entryForm.getClientLayout().setValue(idNameFormatter.format(matterClient));
            }
            showingTip = ValidationPriority.CL;
        }
        ufHolder = ServiceManager.getUserFieldsService().getUserFields(entry);
        updateEntryData();
        showTooltipIfNeeded(showingTip);
    }

    private void saveNarrative(GenericEntry entry, String data) {
        // The code is inserted at the live selection if the form exists, otherwise at the cursor
        // position saved earlier.
        narrativeForceCodesProcessor.setNarrativeFromNarrativeList( entry,
            data, entryForm != null ?
                Selection.getSelectionStart(entryForm.getNarrativeEditText().getEditableText()) :
                narrativeForceCodesProcessor.getCursorPosition());
    }

    /**
     * Keeps the intervals and stores only the difference as the manual adjustment, with the sign
     * flipped for corrections.
     */
    private void saveAmount(GenericEntry entry, long amount) {
        boolean isSingleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
        long intervalsTotal = IntervalsUtils.getTotalTimeForEntryIntervals(entry.getIntervals(), isSingleInterval);
        int sign = entry.isCorrection()? -1 : 1;
        // For a normal entry, an amount of 90 with intervals of 60 gives an adjustment of 30 and
        // an amount of roundTime(90). For a correction the same input gives -30.
        entry.setManualAdjustment(sign * (amount - intervalsTotal));
        if (entry.isCorrection()) {
            // Corrections take the adjustment as their amount without rounding, and the menu is
            // rebuilt.
            entry.setAmount(entry.getManualAdjustment());
            requireActivity().invalidateOptionsMenu();
        } else {
            entry.setAmount(RoundingUtils.roundTime(ServiceManager.getUserFieldsService().getEntryValidations(entry, ufHolder),
                    entry.getManualAdjustment() + intervalsTotal));
        }
        if (entryForm != null) {
            entryForm.getHoursLayout().setHours(entry.getAmount(), entry.isCorrection());
        }
    }

    /**
     * The new date is checked on a copy first, so the entry keeps its old date if the day limit
     * would be passed.
     */
    private void saveDate(GenericEntry entry, LocalDate workDate) {
        try {
            boolean isSingleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
            Entry clonedEntry = getEntryWithChangedDate(entry, workDate)
                    .orElseThrow(() -> new IllegalArgumentException("Could not perform GenericEntry#clone method"));
            EntryUtils.validateEntryAmount(clonedEntry, isSingleInterval);
            ((Entry) entry).setWorkDate(workDate);
            if (entryForm != null) {
                entryForm.getWorkDateLayout().setValue(workDate);
                // The timer shows only if the new work date is today.
                entryForm.getHoursLayout().showOrHideTimer(LocalDate.now().equals(workDate));
            }
        } catch (DayMaxReachedException e) {
            EntryUtils.showDayMaxMessage(getActivity(), TranslationService.getTranslation(Translations.OVER_LIMIT_DAYMAX_TIME,
                     SettingsService.getDayMaxHours(), DateUtils.getDateInLocalFormat(workDate)));
        }
    }

    /**
     * Copies template fields into the entry, skipping any field whose key is in the no-copy set,
     * then merges user fields and recomputes the amount.
     */
    private void saveTemplate(GenericEntry entry, EntryTemplate entryTemplate) {
        ServiceManager.getEntryTemplateService().refreshEntryTemplate(entryTemplate);
        Set<String> skipFields = SettingsService.getNoCopyFields();
        // Copy Client
        if (entryTemplate.getClient() != null && !EqualsUtil.areEqual(entryTemplate.getClient(), entry.getClient()) &&
                !skipFields.contains(EntitiesCreatorServiceImpl.FieldKeyType.CLIENT.getValue())) {
            Client previousClient = entry.getClient();
            entry.setClient(entryTemplate.getClient());
            ServiceManager.getUserFieldsService().updateValidation(entry, entry.getClient(), previousClient, ufHolder);
        }
        // Copy Matter
        if (entryTemplate.getMatter() != null && entry.getClient() != null &&
                (entry.getMatter() == null || EqualsUtil.areEqual(entryTemplate.getClient(), entry.getClient())) &&
                (!EqualsUtil.areEqual(entryTemplate.getMatter(), entry.getMatter())) &&
                !skipFields.contains(EntitiesCreatorServiceImpl.FieldKeyType.MATTER.getValue())) {
            Matter previousMatter = entry.getMatter();
            entry.setMatter(entryTemplate.getMatter());
            ServiceManager.getUserFieldsService().updateValidation(entry, entry.getMatter(), previousMatter, ufHolder);
        } else if (entry.getMatter() != null && !EqualsUtil.areEqual(entry.getMatter().getClient(), entry.getClient())) {
            ServiceManager.getUserFieldsService().clearDependencies(entry, entry.getMatter(), ufHolder);
            entry.setMatter(null);
        }
        // Copy Narrative
        if (!TextUtils.isEmpty(entryTemplate.getNarrative()) &&
                !skipFields.contains("na")) {
            entry.setNarrative(entryTemplate.getNarrative());
            // A cursor of -1 makes onStart place the cursor at the end of the new narrative.
            narrativeForceCodesProcessor.setCursorPosition(-1);
        }
        // Copy Manual adjustment/hours
        if (!skipFields.contains("hr") &&
                (!entryTemplate.getIntervals().isEmpty() || entryTemplate.getManualAdjustment() != 0)) {
            if (!skipFields.contains("ss")) {
                entry.setIntervals(entryTemplate.getIntervals());
                entry.setManualAdjustment(entryTemplate.getManualAdjustment());
            } else {
                boolean isSingleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
                entry.setManualAdjustment(entryTemplate.getManualAdjustment() +
                        IntervalsUtils.getTotalTimeForEntryIntervals(entryTemplate.getIntervals(), isSingleInterval));
            }
        }
        // Copy Comment
        entry.setComment(entryTemplate.getComment());
        // Copy UserField
        UFResultHolder holder = ServiceManager.getUserFieldsService().getUserFields(entryTemplate);
        // Only levels 1 to 20 are copied, and only where both sides have the field under the same
        // parent; each level is skipped by the key "u" plus its number.
        for (int i = 1; i <= 20; i++) {
            UserField fromField = holder.getUserField(i);
            UserField toField =  ufHolder.getUserField(i);
            if ((fromField != null) && (toField != null) &&
                    EqualsUtil.areEqual(toField.getParent(), fromField.getParent())) {
                if (!skipFields.contains("u" + i)) {
                    if (toField.getType() == UserFieldEntity.UserFieldType.LIST) {
                        UserFieldValue fromValue = (UserFieldValue)fromField.getValue();
                        // List values go through updateValidation so that dependent fields follow;
                        // an empty identifier is skipped.
                        if ((fromValue != null) && !TextUtils.isEmpty(fromValue.getIdentifier())) {
                            ServiceManager.getUserFieldsService()
                                    .updateValidation(entry, fromValue, (UserFieldValue) toField.getValue(), ufHolder);
                        }
                    } else {
                        Object fromValue = entryTemplate.getUserFieldValue(i);
                        String value = (fromValue != null) ? fromValue.toString() : null;
                        // Other fields are copied unless empty, or zero for INT and FLOAT. A FLOAT
                        // is divided by 100, so "250" becomes "2.5".
                        if (!TextUtils.isEmpty(value) &&
                                ((toField.getType() != UserFieldEntity.UserFieldType.FLOAT && toField.getType() !=
                                UserFieldEntity.UserFieldType.INT) || Float.parseFloat(value) != 0L)) {
                            if (toField.getType() == UserFieldEntity.UserFieldType.FLOAT) {
                                value = String.valueOf(Float.parseFloat(value) / 100);
                            }
                            ufHolder.getUserField(i).setValue(value);
                        }
                    }
                }
            }
        }
        updateUserFields();
        boolean isSingleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
        //update amount (based on new settings)
        entry.setAmount(RoundingUtils.roundTime(ServiceManager.getUserFieldsService()
                .getEntryValidations(entry), entry.getManualAdjustment()
                + IntervalsUtils.getTotalTimeForEntryIntervals(entry.getIntervals(), isSingleInterval)));
    }

    private void saveSpecialUserFieldDate(GenericEntry entry, UserField userField) {
        // Form values are saved first so that the update below does not lose other fields the user
        // has typed.
        entryForm.fillUserFields(entry, originalUserFieldsHolder, originalUserFields);
        int ufNo = userField.getLevel();
        LocalDate ufDate = (LocalDate) userField.getValue();
        // The date is stored as a string in both ufHolder and the entry, then the fields are
        // merged and the rows refreshed.
        ufHolder.getUserField(ufNo).setValue(DateUtils.getStringFromSpecialFieldDate(ufDate));
        entry.addUserFieldValueHolder(ufNo, DateUtils.getStringFromSpecialFieldDate(ufDate));
        updateUserFields();
    }

    /**
     * Shows a tooltip for the changed field or a later one that has a note, or a restriction
     * message while restricted. Nothing is shown when warn-on-note is off.
     */
    private void showTooltipIfNeeded(ValidationPriority changedValidation) {
        if (!SettingsService.isWarnOnNote()) return;
        Map<Validation.ValidationPriority, Validation> validationMap =
                ServiceManager.getUserFieldsService().getEntryValidations(getGenericEntry(), ufHolder);
        ValidationPriority priorityWithNote = null;
        boolean showRestrictedMessage = false;
        //start from changed validation and keep the last following validation that has a note or restriction
        for (int i = changedValidation.ordinal(); i < ValidationPriority.values().length; i++) {
            ValidationPriority priority = ValidationPriority.values()[i];
            Validation validation = validationMap.get(priority);
            if (validation != null) {
                String message = validation.getNote();
                boolean restricted = validation instanceof RestrictedValidation;
                if (!TextUtils.isEmpty(message) || (restricted && !TextUtils.isEmpty(((RestrictedValidation)validation).getRestrictedMessage()) &&
                    ((RestrictedValidation)validation).isRestricted())) {
                    priorityWithNote = priority;
                    showRestrictedMessage = restricted;
                }
            }
        }
        // Popup mode shows the note or restriction text itself; otherwise a generic message names
        // the field: Client, Matter or the user field's caption.
        if (priorityWithNote != null) {
            if (SettingsService.isWarnOnNotePopup()) {
                if (showRestrictedMessage) {
                    showTooltip(getTooltipText((RestrictedValidation) validationMap.get(priorityWithNote)));
                } else {
                    showTooltip(validationMap.get(priorityWithNote).getNote());
                }
            } else {
                String  fieldName;
                switch (priorityWithNote) {
                    case CL:
                        fieldName = TranslationService.getTranslation(Translations.ENTRY_CLIENT_CAPTION);
                        break;
                    case MA:
                        fieldName = TranslationService.getTranslation(Translations.ENTRY_MATTER_CAPTION);
                        break;
                    default: {
                        // Maps a priority to its user-field level: U1 gives 1 and U5 gives 5.
                        int fieldNo = priorityWithNote.ordinal() - ValidationPriority.U1.ordinal() + 1;
                        fieldName = ufHolder.getUserField(fieldNo).getNote();
                        break;
                    }
                }
                showTooltip(TranslationService.getTranslation(Translations.FIELD_INCLUDES_SPECIAL_INSTRUCTIONS,
                        fieldName));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(TooltipEvent event) {
        AbstractEntry entry = getGenericEntry();
        Validation validation = null;
        ValidationPriority priority = event.getValidationType();
        switch (priority) {
            case CL:
                validation = entry.getClient();
                break;
            case MA:
                validation = entry.getMatter();
                break;
            case U1:
            case U2:
            case U3:
            case U4:
            case U5:
            case U6:
            case U7:
            case U8:
            case U9:
            case U10:
            case U11:
            case U12:
            case U13:
            case U14:
            case U15:
            case U16:
            case U17:
            case U18:
            case U19:
            case U20:
                int fieldNo = priority.ordinal() - ValidationPriority.U1.ordinal() + 1;
                validation = (UserFieldValue)ufHolder.getUserField(fieldNo).getValue();
                break;
            default:
                LOG.error("Unknown validation type: [" + priority + "]");
                return;
        }
        showTooltip(getTooltipText((RestrictedValidation)validation));
    }

    /**
     * Joins the note and, if restricted, the restriction message with <br>, because the tooltip is
     * rendered as HTML. "Note" and "Blocked" give "Note<br>Blocked", and neither gives an empty
     * string.
     */
    private String getTooltipText(RestrictedValidation validation) {
        final StringBuilder builder = new StringBuilder();
        if (validation.getNote() != null) {
            builder.append(validation.getNote());
        }
        if (validation.isRestricted() && validation.getRestrictedMessage() != null) {
            if (builder.length() > 0) {
                builder.append("<br>");
            }
            builder.append(validation.getRestrictedMessage());
        }
        String tooltipText = builder.toString();
        return tooltipText;
    }

    private void showTooltip(String tooltip) {
        // The old content is cleared and a blank page loaded before the new HTML, so no earlier
        // tooltip text remains.
        tooltipView.clearView();
        tooltipView.loadUrl("about:blank");
        // The text is inserted into the HTML as is, in white with a link style, and the tooltip is
        // remembered so that onSaveInstanceState can keep it.
        String  decoratedTooltip =  "<style>a:link {color:#f1c232;}</style>" +
                "<font color='white'>" + tooltip + "</font>";
        tooltipView.loadDataWithBaseURL(null, decoratedTooltip,
                "text/html", null, null);
        tooltipView.setVisibility(View.VISIBLE);
        tooltipView.setBackgroundColor(getResources().getColor(com.telvofen.time.R.color.action_bar_main_blue_color));
        this.tooltip = tooltip;
    }

    /**
     * Clearing the text also keeps a hidden tooltip out of the saved state.
     */
    private void hideTooltipView() {
        tooltipView.setVisibility(View.GONE);
        tooltip = null;
    }

    /**
     * Clones the entry so a date can be tested without changing it; if cloning is not supported
     * the result is empty and the message is logged.
     */
    private Optional<Entry> getEntryWithChangedDate(GenericEntry entry, LocalDate workDate) {
        try {
            Entry clonedEntry = ((Entry) entry.clone());
            clonedEntry.setWorkDate(workDate);
            return Optional.of(clonedEntry);
        } catch (CloneNotSupportedException e) {
            LOG.warn(e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Makes the comment row visible and clickable (handled by onClick), showing the display form
     * of the comment over at most two lines, with an ellipsis at the end.
     */
    private void updateCommentView(TextForm commentView) {
        commentView.setOnClickListener(this);
        commentView.setVisibility(View.VISIBLE);
        commentView.setCaption(TranslationService.getTranslation(Translations.COMMENT));
        commentView.setValue(HelperFunctions.getCommentForDisplaying(getGenericEntry().getComment()));
        commentView.getTextView().setMaxLines(2);
        commentView.getTextView().setSingleLine(false);
        commentView.getTextView().setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Tells a tap on the tooltip, which hides it, from a tap on a link, which opens the link and
     * keeps the tooltip.
     */
    private class WebViewClicker implements View.OnTouchListener, Handler.Callback {
        /**
         * Vertical movement in pixels above which a touch counts as a scroll and not a tap.
         */
        private static final int TOUCH_SLOP = 8;
        private static final int CLICK_ON_WEBVIEW = 1, CLICK_ON_URL = 2;

        /**
         * Handler on the current thread's looper; its messages let a link tap cancel a pending
         * tooltip tap.
         */
        private final Handler handler = new Handler(this);
        private float touchStartY;
        private boolean clickPending;

        public void start() {
            tooltipView.setOnTouchListener(this);

            WebViewClient client = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Removes any CLICK_ON_WEBVIEW still waiting in the queue, so a tap that
                    // opened a link does not also hide the tooltip.
                    handler.sendEmptyMessage(CLICK_ON_URL);
                    if (url != null) {
                        try {
                            view.getContext().startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            LOG.info("Invalid link: [" + url + "]");
                        }
                        // True stops the WebView from loading the link itself; a null URL is left
                        // to the WebView.
                        return true;
                    } else {
                        return false;
                    }
                }
            };

            tooltipView.setWebViewClient(client);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean rc = false;

            if (v.getId() == R.id.tooltip) {
                // Down records Y; a move of more than 8 pixels cancels the tap (down at 100, move
                // to 107 keeps it, move to 109 cancels); up sends a tap message. Any other action
                // cancels the pending tap.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartY = event.getY();
                        clickPending = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!(Math.abs(event.getY() - touchStartY) <= TOUCH_SLOP)) {
                            clickPending = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (clickPending) {
                            handler.sendEmptyMessage(CLICK_ON_WEBVIEW);
                            clickPending = false;
                        }
                        break;
                    default:
                        clickPending = false;
                        break;
                }
            }

            // Returns false so the WebView still receives the touch for scrolling and links.
            return rc;
        }

        @Override
        public boolean handleMessage(Message msg) {
            boolean rc = false;

            // Both messages count as handled: a tooltip tap hides it, and a link tap removes the
            // pending tooltip tap.
            switch (msg.what) {
                case CLICK_ON_WEBVIEW:
                    rc = true;
                    hideTooltipView();
                    break;
                case CLICK_ON_URL:
                    rc = true;
                    handler.removeMessages(CLICK_ON_WEBVIEW);
                    break;
            }

            return rc;
        }

    }

    // keeps the entry narrative in sync and processes narrative codes when a space is typed
    protected class NCFieldTextWatcher implements TextWatcher {

        /**
         * True only when the last change inserted exactly one space; afterTextChanged clears it
         * once processed.
         */
        boolean isAppendSpace = false;
        private GenericEntry entry;
        private EditText parentEditText;
        private NarrativeCodesProcessor narrativeCodesProcessor;

        NCFieldTextWatcher(GenericEntry entry, NarrativeCodesProcessor narrativeCodesProcessor, EditText parentEditText) {
            this.entry = entry;
            this.narrativeCodesProcessor = narrativeCodesProcessor;
            this.parentEditText = parentEditText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Pasting " x" has a count of 2, so it does not trigger code processing.
            isAppendSpace = count == 1 && s.charAt(start) == ' ';
            entry.setNarrative(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (parentEditText.hasFocus()) {
                // The cursor is recorded only while the field has focus, so programmatic changes
                // made without focus keep the last position.
                ncFieldCursorPosition = Selection.getSelectionStart(s);
            }
            if (isAppendSpace) {
                isAppendSpace = false;
                // a single space was typed: process narrative codes at the cursor
                narrativeCodesProcessor.processText(s.toString(), parentEditText, ncFieldCursorPosition);
                // Processing can rewrite the text, so the cursor is read again afterwards.
                ncFieldCursorPosition = Selection.getSelectionStart(parentEditText.getText());
            }

            // setText here runs this watcher again, but the first letter is then upper case, so
            // the second pass changes nothing; the selection is put back where it was.
            if (SettingsService.capitalizeFirstLetter() && parentEditText.getText().length() > 0) {
                String narrative = parentEditText.getText().toString();
                char firstChar = narrative.charAt(0);

                if (Character.isLetter(firstChar) && !Character.isUpperCase(firstChar)) {
                    int selection = Selection.getSelectionStart(parentEditText.getText());
                    narrative = narrative.substring(0, 1).toUpperCase() + narrative.substring(1);
                    parentEditText.setText(narrative);
                    Selection.setSelection(parentEditText.getText(), selection);
                }
            }
        }

    }


}
