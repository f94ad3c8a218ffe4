/*
 * Wraps the private SharedPreferences file named NAME; putString is its only write.
 */
package com.solnevik.googlepay;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本库的本地存储(SharedPreferences)
 */
public class SPUtils {
    public static final String NAME = "solnevik_googlepay";
    private final SharedPreferences sp;

    public SPUtils(Context context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and disk in the background, so a read right after it
        // already sees the value.
        sp.edit().putString(key, value).apply();
    }
}
