/*
 * Gson-mapped counts and ids for free coffee. Every field is public and marked @Expose, so a Gson
 * built with excludeFieldsWithoutExposeAnnotation still reads and writes them. The getters and
 * setters only mirror direct field access.
 */
package com.calbeto.qahwa.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FreeCoffee {
    @Expose
    @SerializedName(value = "count")
    public int count;

    @Expose
    @SerializedName(value = "newregistration")
    public int newregistration;

    @Expose
    @SerializedName(value = "referral")
    public int referral;

    @Expose
    @SerializedName(value = "newRegistrationFreeCoffeeID")
    public int newRegistrationFreeCoffeeID;

    /**
     * Typed as a String while newRegistrationFreeCoffeeID is an int, so the two ids cannot be
     * compared directly without converting one of them.
     */
    @Expose
    @SerializedName(value = "referralFreeCoffeeID")
    public String referralFreeCoffeeID;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getNewregistration() {
        return newregistration;
    }

    public void setNewregistration(int newregistration) {
        this.newregistration = newregistration;
    }

    public int getReferral() {
        return referral;
    }

    public void setReferral(int referral) {
        this.referral = referral;
    }

    public int getNewRegistrationFreeCoffeeID() {
        return newRegistrationFreeCoffeeID;
    }

    public void setNewRegistrationFreeCoffeeID(int newRegistrationFreeCoffeeID) {
        this.newRegistrationFreeCoffeeID = newRegistrationFreeCoffeeID;
    }

    public String getReferralFreeCoffeeID() {
        return referralFreeCoffeeID;
    }

    public void setReferralFreeCoffeeID(String referralFreeCoffeeID) {
        this.referralFreeCoffeeID = referralFreeCoffeeID;
    }
}
