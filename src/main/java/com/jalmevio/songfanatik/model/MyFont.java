/*
 * Lists the selectable fonts as enum constants, each pairing a label with an optional asset file.
 * Each constant loads its Typeface on first request and keeps it cached for the rest of the
 * process.
 */
package com.jalmevio.songfanatik.model;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public enum MyFont {
    SYSTEM_FONT("System Font", null),
    ALEX_BRUSH("Font 1", "AlexBrush-Regular.ttf"),
    BEBAS("Font 2", "Bebas.ttf"),
    BELLIGERENT("Font 3", "belligerent.ttf"),
    BRAWLER("Font 4", "Brawler.otf"),
    QUICKSAND_BOOK("Font 5", "Quicksand_Book.otf");

    private final String fileName;
    private final String displayName;
    private Typeface typeface;

    MyFont(String displayName, String fileName) {
        this.displayName = displayName;
        this.fileName = fileName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Typeface getTypeface(AssetManager assets) {
        if (typeface == null) {
            // A null file name falls back to the platform default; other fonts load from the
            // assets' fonts folder.
            typeface = fileName != null
                    ? Typeface.createFromAsset(assets, "fonts/" + fileName) : Typeface.DEFAULT;
        }
        return typeface;
    }
}
