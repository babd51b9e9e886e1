/*
 * Lists the gender options, each pairing a string resource for display with the lowercase token
 * that getValue returns; NULL's token is the text "null".
 */
package com.jalmevio.songfanatik.model;

import com.jalmevio.songfanatik.R;

public enum Gender {
    NULL(R.string.opt_null, "null"),
    MALE(R.string.opt_male, "male"),
    FEMALE(R.string.opt_female, "female"),
    GROUP(R.string.opt_group, "group");

    private final int userLabel;

    private final String serverVal;

    private Gender(int stringRes, String serverValue) {
        userLabel = stringRes;
        serverVal = serverValue;
    }

    public int getLabel() {
        return userLabel;
    }

    public String getValue() {
        return serverVal;
    }
}
