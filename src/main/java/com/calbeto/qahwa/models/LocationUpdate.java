package com.calbeto.qahwa.models;

public class LocationUpdate {
    private int status_code;

    public int getStatus_code() {
        return status_code;
    }
}
