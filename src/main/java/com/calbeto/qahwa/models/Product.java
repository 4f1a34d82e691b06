package com.calbeto.qahwa.models;

import org.json.JSONObject;

public class Product {
    private int id;
    private String name;
    private String brief;
    private int price;
    private String image;

    public Product(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
        brief = json.optString("brief");
        price = json.optInt("price");
        image = json.optString("image");
    }

    public Product() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBrief() {
        return brief;
    }

    public int getPrice() {
        return price;
    }

    public String getImage() {
        return image;
    }
}
