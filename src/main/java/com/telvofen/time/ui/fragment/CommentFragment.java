/*
 * Edits a single comment text: the starting text arrives in the arguments under EXTRA_TEXT and is
 * shown in an EditText with the keyboard raised. When the configured maximum length is positive
 * and the comment strategy is not modern, a length filter and a CommentFieldTextWatcher limit the
 * input. Saving posts a SaveEntryDataEvent carrying 12 and the text as returned by
 * getCommentForStoring, then pops the back stack.
 */
package com.telvofen.time.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.telvofen.time.R;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.ui.event.SaveEntryDataEvent;
import com.telvofen.time.util.CommentFieldTextWatcher;
import com.telvofen.time.utils.comment.HelperFunctions;
import com.telvofen.time.utils.comment.strategy.CommentStrategySupplier;

import org.greenrobot.eventbus.EventBus;

public final class CommentFragment extends BaseFragment {

    public static final String TAG = CommentFragment.class.getSimpleName();

    private EditText editComment;
    /**
     * comment holds the text from the arguments and may stay null when none were given.
     */
    private String comment, title;
    /**
     * A value of zero or less disables the length limit in onCreateView.
     */
    private int maxLength;
    /**
     * Kept in a field so the add and remove callbacks act on this same watcher instance.
     */
    private TextWatcher textWatcher;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = TranslationService.getTranslation(Translations.COMMENT);
        maxLength = SettingsService.getMaxLengthCo();
        if (getArguments() != null)
            comment = getArguments().getString(Intent.EXTRA_TEXT);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_comment, container, false);
        editComment = root.findViewById(R.id.edit_comment);
        // Single-line mode is used unless settings allow line breaks.
        editComment.setSingleLine(!SettingsService.allowReturns());
        editComment.setText(comment);
        // Puts the cursor after the existing text.
        editComment.setSelection(editComment.getText().length());
        editComment.requestFocus();
        editComment.setHint(title);

        if (maxLength > 0 && !CommentStrategySupplier.getStrategy().isModern()) {
            setLengthFilter(maxLength);
            // The lambdas read the textWatcher field when called, after this assignment has
            // finished, so they always see the created watcher.
            textWatcher = new CommentFieldTextWatcher(maxLength, this::setLengthFilter, () -> editComment.addTextChangedListener(textWatcher),
                    () -> editComment.removeTextChangedListener(textWatcher));

            editComment.addTextChangedListener(textWatcher);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Raises the keyboard each time the screen resumes, since the field already has focus.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void onPause() {
        // The keyboard is hidden before super.onPause so it does not stay open over the previous
        // screen.
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editComment.getWindowToken(), 0);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // Saves the title and current text under the same key used for the launch argument;
        // onCreate reads only the arguments, not this bundle.
        savedInstanceState.putString(Intent.EXTRA_TITLE, this.title);
        savedInstanceState.putString(Intent.EXTRA_TEXT, this.editComment.getText().toString());
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater mi) {
        mi.inflate(com.telvofen.time.ui.R.menu.menu_comment_detail, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == com.telvofen.time.ui.R.id.action_save) {
            // The text is passed through getCommentForStoring before being posted.
            EventBus.getDefault().post(new SaveEntryDataEvent(12, HelperFunctions.getCommentForStoring(editComment.getText().toString())));
            requireActivity().getSupportFragmentManager().popBackStack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getTitle() {
        return title;
    }

    /**
     * Replaces every existing input filter with one LengthFilter of the given size.
     */
    private void setLengthFilter(int maxLength) {
        editComment.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }
}
