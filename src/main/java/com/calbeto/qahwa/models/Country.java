package com.calbeto.qahwa.models;

import java.util.List;

public class Country {
    private int id;
    private String name;
    private String currency;
    private List<PhoneRule> phone_rules;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCurrency() {
        return currency;
    }

    public List<PhoneRule> getPhoneRules() {
        return phone_rules;
    }
}
