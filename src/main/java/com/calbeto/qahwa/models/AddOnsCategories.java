/*
 * Models one category of add-ons parsed from a JSON object: its id, icon, name, order precedence
 * and the add-ons it holds. The JSON constructor accepts "addOns" as an array or as a single
 * object, and missing scalar fields fall back to the org.json defaults of 0 or an empty string.
 */
package com.calbeto.qahwa.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddOnsCategories {
    private int id;
    /**
     * Never null after the JSON constructor, though it may be empty; the no-arg constructor leaves
     * it null until setAddOns is called.
     */
    private ArrayList<AddOns> addOns;
    private String icon;
    private String name;
    private int order_precedence;

    public AddOnsCategories(JSONObject json) {
        id = json.optInt("id");
        addOns = new ArrayList<>();
        JSONArray arrayAddOns = json.optJSONArray("addOns");
        if (arrayAddOns != null) {
            int length = arrayAddOns.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = arrayAddOns.optJSONObject(i);
                // Array entries that are not objects are skipped, so the list can be shorter than
                // the JSON array.
                if (obj != null) {
                    addOns.add(new AddOns(obj));
                }
            }
        } else {
            // A lone object becomes a one-item list; any other value leaves the list empty.
            JSONObject obj = json.optJSONObject("addOns");
            if (obj != null) {
                addOns.add(new AddOns(obj));
            }
        }

        icon = json.optString("icon");
        name = json.optString("name");
        order_precedence = json.optInt("order_precedence");
    }

    public AddOnsCategories() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ArrayList<AddOns> getAddOns() {
        return addOns;
    }

    public void setAddOns(ArrayList<AddOns> addOns) {
        this.addOns = addOns;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder_precedence() {
        return order_precedence;
    }

    public void setOrder_precedence(int order_precedence) {
        this.order_precedence = order_precedence;
    }
}
