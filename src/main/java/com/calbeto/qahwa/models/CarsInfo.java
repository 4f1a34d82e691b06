/*
 * Pairs a car id with its name and a list of models. The JSON constructor reads only id and car,
 * so models stays null until setModels is called.
 */
package com.calbeto.qahwa.models;

import java.util.List;

import org.json.JSONObject;

public class CarsInfo {
    private int id;
    private String car;
    private List<CarModelsInfo> models;

    public CarsInfo() {
    }

    public CarsInfo(JSONObject json) {
        id = json.optInt("id");
        car = json.optString("car");
    }

    public CarsInfo(int id, String car) {
        this.id = id;
        this.car = car;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCar() {
        return car;
    }

    public void setCar(String car) {
        this.car = car;
    }

    public List<CarModelsInfo> getModels() {
        return models;
    }

    public void setModels(List<CarModelsInfo> models) {
        this.models = models;
    }

    /**
     * Returns the bare car name, which is the text shown wherever this object is turned into a
     * string.
     */
    @Override
    public String toString() {
        return car;
    }
}
