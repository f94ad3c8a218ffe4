/*
 * Stand-in for the maker's core SDK, which is not here. PUBLIC_KEY is the app's own Play licence key:
 * none is made here, so it stays empty.
 */
package com.solnevik.core;

public class SolneVikSdk {
    public static final String PUBLIC_KEY = "";
}
