package com.calbeto.qahwa.models;

public class Notification {
    private int id;
    private String title;
    private String body;
    private String date;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getDate() {
        return date;
    }
}
