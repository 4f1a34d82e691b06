/*
 * Saves the current customer as JSON in preferences and restores it into Global.customer, using
 * Gson both ways so the saved and loaded shapes match.
 */
package com.calbeto.qahwa.models;

import com.google.gson.Gson;
import com.calbeto.qahwa.utils.Global;
import com.calbeto.qahwa.utils.PrefManager;

public class UserHelper {
    public static void loadUser() {
        String dataHolder = PrefManager.getInstance().getUserData();
        // With nothing stored, Global.customer keeps whatever value it already had.
        if (dataHolder != null) {
            Gson gson = new Gson();
            Global.customer = gson.fromJson(dataHolder, Customer.class);
        }
    }

    public static void saveUser(Customer user) {
        if (user != null) {
            Gson gson = new Gson();
            String json = gson.toJson(user);
            PrefManager.getInstance().setUserData(json);
        }
    }
}
