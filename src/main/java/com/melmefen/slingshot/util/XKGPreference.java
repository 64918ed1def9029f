package com.melmefen.slingshot.util;

/**
 * Name of the SharedPreferences file shared by the whole app. It is always opened as
 * getSharedPreferences(XKGPreference.MelmeFenPreference, MODE_PRIVATE); the keys stored in it are
 * written as literals at their call sites.
 */
public class XKGPreference {

    public static final String MelmeFenPreference = "MelmeFenPreference";

    private XKGPreference() {
    }
}
