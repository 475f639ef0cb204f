/*
 * Stand-in for com.google.ads.conversiontracking.AdWordsConversionReporter, the AdWords
 * conversion-tracking SDK, which no open registry serves. An ad service: reporting a
 * conversion does nothing here.
 */
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsConversionReporter {

    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
            boolean repeatable) {
    }
}
