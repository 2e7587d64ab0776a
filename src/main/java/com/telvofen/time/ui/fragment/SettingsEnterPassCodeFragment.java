package com.telvofen.time.ui.fragment;

import com.telvofen.time.ui.R;

import static com.telvofen.time.core.translations.TranslationService.getTranslation;
import static com.telvofen.time.core.translations.Translations.PIN_TITLE;

/**
 * The current PIN asked from Settings before the PIN settings open in its place.
 */
public class SettingsEnterPassCodeFragment extends EnterPassCodeFragment {

    @Override
    protected void onPassCodeEntered() {
        // Replaced without a back stack entry, so Back does not return to the PIN prompt once it
        // has been passed.
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment, new SettingsPassCodeFragment())
                .commit();
    }

    @Override
    protected String getTitle() {
        return getTranslation(PIN_TITLE);
    }
}
