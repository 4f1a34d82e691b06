package com.calbeto.qahwa.models;

import org.json.JSONObject;

public class AddOns {
    private int id;
    private String name;
    private String price;

    public AddOns(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
        price = json.optString("price");
    }

    public AddOns() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }
}
