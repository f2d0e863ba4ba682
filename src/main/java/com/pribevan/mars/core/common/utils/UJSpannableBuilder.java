/*
 * Wraps a string in a SpannableString coloured over its whole length and, when bold is set, made
 * bold too; the exclusive span flags leave text later inserted at either end unstyled.
 */
package com.pribevan.mars.core.common.utils;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

public class UJSpannableBuilder {
    public static SpannableString appendText(String text, boolean bold, int color) {
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (bold)
            span.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
