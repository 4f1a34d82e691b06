package com.calbeto.qahwa.models;

import java.util.List;

public class Category {
    private String name;
    private List<Product> products;

    public String getName() {
        return name;
    }

    public List<Product> getProducts() {
        return products;
    }
}
