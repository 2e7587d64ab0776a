package com.telvofen.time.util

import android.text.Editable
import android.text.Spannable
import android.text.Spanned
import android.text.TextWatcher
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.utils.TextUtils
import java.util.function.Consumer

/**
 * Special TextWatcher to allow to exceed limit of characters in the comment field text.
 *
 * In case the user tries to input more than maxCharCount characters,
 * text of the EditText is changed without observers interruption(auto save call).
 */
class CommentFieldTextWatcher constructor(
    private val originalMaxLength: Int,
    private val setMaxLength: Consumer<Int>,
    private val registerObserver: Runnable,
    private val unregisterObserver: Runnable
) : TextWatcher {
    /**
     * This is the limit after allowing for "<br>" tags. afterTextChanged reads it again to shrink
     * the limit back.
     */
    private var maxLengthRegardingFormatting = 0
    private var changePlaceMark: Spannable? = null
    private var mustDelete: Boolean = false

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        var localStart = start

        // A zero or negative limit turns the watcher off.
        if (originalMaxLength <= 0) {
            return
        }
        // Without returns there are no tags to allow for, so the plain limit applies.
        if (!SettingsService.allowReturns()) {
            setMaxLength.accept(originalMaxLength)
            return
        }
        val formatsReturn = TextUtils.handleCarriageReturn(
            s.toString(),
            CARRIAGE_RETURN_TAG,
        )
        // Each tag counts 4 chars but stands for 1 typed char, so with limit 100 and two tags the
        // real limit is 100 - 2*3 = 94.
        maxLengthRegardingFormatting =
            calculateMaxLengthRegardingFormatting(originalMaxLength, formatsReturn)
        val inputLength = s.length
        if (inputLength > maxLengthRegardingFormatting) {
            // Only growing edits are marked, and only the net added chars. Replacing 1 char with 3
            // at 5 marks 6..8.
            if (count > before) {
                mustDelete = true
                changePlaceMark =
                    initializeSpannable(s, this, before + localStart, localStart + count)
            }
            // if we do not extend maxLength length then InputFilter will truncate other data
            setMaxLength.accept(inputLength)
        } else {
            setMaxLength.accept(maxLengthRegardingFormatting)
        }
    }

    override fun afterTextChanged(s: Editable) {
        if (mustDelete) {
            // to not trigger auto-save when deleting overflown text.
            unregisterObserver.run()
            // The positions come from the span on the copy made in onTextChanged. With no mark
            // both are 0 and nothing is deleted.
            s.delete(
                if (changePlaceMark?.getSpanStart(this) != null) changePlaceMark!!.getSpanStart(this) else 0,
                if (changePlaceMark?.getSpanEnd(this) != null) changePlaceMark!!.getSpanEnd(this) else 0
            )
            // The limit shrinks back only once the text fits again.
            if (maxLengthRegardingFormatting >= s.length) {
                setMaxLength.accept(maxLengthRegardingFormatting)
            }

            // free resources.
            changePlaceMark?.removeSpan(this)
            changePlaceMark = null
            mustDelete = false
            registerObserver.run()
        }
    }

    private companion object {

        const val CARRIAGE_RETURN_TAG_LENGTH = 4

        const val CARRIAGE_RETURN_TAG = "<br>"

        // calculates real max length of the input in regard to special formatting.
        fun calculateMaxLengthRegardingFormatting(
            originalMaxLength: Int,
            formattedInput: String
        ): Int {
            return originalMaxLength - countAmountOfTagOccurrences(formattedInput) * (CARRIAGE_RETURN_TAG_LENGTH - 1)
        }

        // count how many "<br>" there are in the input,
        // each formatting tag means we have one less char to deal with.
        fun countAmountOfTagOccurrences(formattedInput: String): Int {
            // For "a<br>b<br>" the length is 10, or 2 with the tags removed, so (10 - 2) / 4 = 2
            // tags.
            return (formattedInput.length - formattedInput.replace(CARRIAGE_RETURN_TAG, "").length) / CARRIAGE_RETURN_TAG_LENGTH
        }

        // create spannable object to mark that piece of text, used to mark over-length.
        fun initializeSpannable(
            source: CharSequence,
            span: Any,
            start: Int,
            end: Int
        ): Spannable {
            val spannable: Spannable =
                Spannable.Factory.getInstance().newSpannable(source)
            spannable.setSpan(
                span,
                start,
                end,
                Spanned.SPAN_COMPOSING
            )
            return spannable
        }
    }
}
