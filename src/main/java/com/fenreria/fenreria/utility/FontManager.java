package com.fenreria.fenreria.utility;

import android.graphics.Typeface;

import com.fenreria.fenreria.FenreriaApp;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads each typeface once and hands out the cached instance afterwards.
 */
public class FontManager {
    private static FontManager mInstance;
    private Map<String, Typeface> mFonts = new HashMap<>();

    public static FontManager getInstance() {
        if (mInstance == null) {
            mInstance = new FontManager();
        }
        return mInstance;
    }

    private FontManager() {
    }

    /**
     * A font file in the app's assets, by its path there, e.g. "YRD.ttf".
     */
    public Typeface getFontFromAsset(String assetFile) {
        Typeface font = mFonts.get(assetFile);
        if (font == null) {
            font = Typeface.createFromAsset(FenreriaApp.getAppContext().getAssets(), assetFile);
            mFonts.put(assetFile, font);
        }
        return font;
    }

    /**
     * A system font family, e.g. "sans-serif-medium", in its normal style.
     */
    public Typeface getFont(String family) {
        String key = "family:" + family;
        Typeface font = mFonts.get(key);
        if (font == null) {
            font = Typeface.create(family, Typeface.NORMAL);
            mFonts.put(key, font);
        }
        return font;
    }
}
