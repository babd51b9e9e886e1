/*
 * Maps the numeric account levels to account types, each carrying a badge drawable resource and an
 * ARGB color. getAccount resolves a level through a lookup table filled once in the static block,
 * and falls back to UNKNOWN.
 */
package com.jalmevio.songfanatik.model;

import android.util.SparseArray;

import com.jalmevio.songfanatik.R;

public enum AccountType {
    REGULAR(1, R.drawable.sf_badge_regular, 0x00000000),
    ARTIST(2, R.drawable.sf_badge_artist, 0xFF01AAAE),
    PREMIUM(3, R.drawable.sf_badge_premium, 0xFFFACC34),

    UNKNOWN(0, R.drawable.sf_badge_error, 0xFFCC0000);

    private final byte levelValue;
    private final int drawableRes;
    private final int accountColor;

    private AccountType(int levelValue, int drawableRes, int accountColor) {
        // The level is stored as a byte; the declared levels 0 to 3 fit.
        this.levelValue = (byte) levelValue;
        this.drawableRes = drawableRes;
        this.accountColor = accountColor;
    }

    public int getLevel() {
        return levelValue;
    }

    public int getDrawableRes() {
        return drawableRes;
    }

    public int getAccountColor() {
        return accountColor;
    }

    private static final SparseArray<AccountType> INT_TO_RANK_MAP = new SparseArray<AccountType>(3);

    /**
     * Only levels put in the static block are found, so 0 and any other value give UNKNOWN; for
     * example getAccount(2) is ARTIST and getAccount(7) is UNKNOWN.
     */
    public static AccountType getAccount(int account) {
        return INT_TO_RANK_MAP.get(account, UNKNOWN);
    }

    static {
        INT_TO_RANK_MAP.put(REGULAR.levelValue, REGULAR);
        INT_TO_RANK_MAP.put(ARTIST.levelValue, ARTIST);
        INT_TO_RANK_MAP.put(PREMIUM.levelValue, PREMIUM);
    }
}
