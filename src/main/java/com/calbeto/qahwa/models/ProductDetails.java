/*
 * Builds a product's details from one JSON object: the product itself, its sizes and its add-on
 * categories, each parsed by its own class from a sub-object. The "sizes" and "addOnsCategories"
 * keys may each hold an array or a single object, and both lists are created before parsing, so
 * neither is null afterwards.
 */
package com.calbeto.qahwa.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductDetails {
    private Product product;
    private ArrayList<Size> sizes;
    private ArrayList<AddOnsCategories> addOnsCategories;

    public ProductDetails(JSONObject json) {
        // optJSONObject yields null when "product" is missing or is not an object, and that null
        // is passed on to Product as is.
        product = new Product(json.optJSONObject("product"));

        sizes = new ArrayList<>();
        JSONArray arraySizes = json.optJSONArray("sizes");
        if (arraySizes != null) {
            int length = arraySizes.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = arraySizes.optJSONObject(i);
                // Non-object entries are dropped, so sizes keeps the array's order but may be
                // shorter than the array.
                if (obj != null) {
                    sizes.add(new Size(obj));
                }
            }
        } else {
            JSONObject obj = json.optJSONObject("sizes");
            if (obj != null) {
                sizes.add(new Size(obj));
            }
        }

        addOnsCategories = new ArrayList<>();
        JSONArray arrayCategories = json.optJSONArray("addOnsCategories");
        if (arrayCategories != null) {
            int length = arrayCategories.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = arrayCategories.optJSONObject(i);
                if (obj != null) {
                    addOnsCategories.add(new AddOnsCategories(obj));
                }
            }
        } else {
            // A single object becomes a one-item list, as with sizes; any other value leaves the
            // list empty.
            JSONObject obj = json.optJSONObject("addOnsCategories");
            if (obj != null) {
                addOnsCategories.add(new AddOnsCategories(obj));
            }
        }

    }

    public ProductDetails() {
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public ArrayList<Size> getSizes() {
        return sizes;
    }

    public void setSizes(ArrayList<Size> sizes) {
        this.sizes = sizes;
    }

    public ArrayList<AddOnsCategories> getAddOnsCategories() {
        return addOnsCategories;
    }

    public void setAddOnsCategories(ArrayList<AddOnsCategories> addOnsCategories) {
        this.addOnsCategories = addOnsCategories;
    }
}
