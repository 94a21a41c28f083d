/*
 * Wraps the QuoteSpan constructor that takes stripe color, stripe width and gap.
 */
package com.zaltedex.dishari.activity;

import android.text.style.QuoteSpan;

public abstract class QuoteSpanFactory {

    public static QuoteSpan createQuoteSpan(int color, int stripe, int gap) {
        return new QuoteSpan(color, stripe, gap);
    }
}
