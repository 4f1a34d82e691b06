package com.calbeto.qahwa.models;

public class CarModelsInfo {
    private int id;
    private String model;

    public CarModelsInfo() {
    }

    public CarModelsInfo(int id, String model) {
        this.id = id;
        this.model = model;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return model;
    }
}
