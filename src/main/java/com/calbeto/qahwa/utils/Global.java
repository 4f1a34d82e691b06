package com.calbeto.qahwa.utils;

import com.calbeto.qahwa.models.Customer;

public class Global {
    public static final String MY_PREFERENCES = "MyPrefs";
    public static final String MyUSER_ID_PREF = "userIdKey";
    public static final String MY_ADD_PREFERENCES = "MyAddPrefs";
    public static final String MyADD_LAT_PREF = "latKey";
    public static final String MyADD_LNG_PREF = "lngKey";
    public static final String MyADD_FREE_REGISTER_PREF = "freeRegisterKey";

    /** the signed-in customer (or the one being registered) */
    public static Customer customer;
    /** true while registering a new customer, false when editing a signed-in one */
    public static boolean RegMode;
}
