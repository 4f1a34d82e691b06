package com.calbeto.qahwa.models;

public class PhoneRule {
    private int id;
    private String code;
    private String start_with;
    /** digits of the whole number, start_with included */
    private int length;
    private transient Country country;

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getStartWith() {
        return start_with;
    }

    public int getLength() {
        return length;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    @Override
    public String toString() {
        return code;
    }
}
