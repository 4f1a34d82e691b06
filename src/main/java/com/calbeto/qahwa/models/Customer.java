package com.calbeto.qahwa.models;

public class Customer {
    private int id;
    private String first_name;
    private String email;
    private String password;
    private String phone_number;
    private int phone_rule_id;
    private int country_id;
    private String birth_date;
    private String upload;
    private String photo;
    private String facebook_id;
    private String redeem_code;
    private String referral_code;
    private int prefered_outlet;
    private String car_brand;
    private String car_model;
    private String car_model_year;
    private String car_number;
    private String car_note;
    private String credit_card_number;
    private String credit_card_type;
    private String credit_card_month;
    private String credit_card_year;
    private String credit_card_cvv;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public int getPhone_rule_id() {
        return phone_rule_id;
    }

    public void setPhone_rule_id(int phone_rule_id) {
        this.phone_rule_id = phone_rule_id;
    }

    public int getCountry_id() {
        return country_id;
    }

    public void setCountry_id(int country_id) {
        this.country_id = country_id;
    }

    public String getBirth_date() {
        return birth_date;
    }

    public void setBirth_date(String birth_date) {
        this.birth_date = birth_date;
    }

    public void setUpload(String upload) {
        this.upload = upload;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getFacebook_id() {
        return facebook_id;
    }

    public void setFacebook_id(String facebook_id) {
        this.facebook_id = facebook_id;
    }

    public String getRedeem_code() {
        return redeem_code;
    }

    public void setRedeem_code(String redeem_code) {
        this.redeem_code = redeem_code;
    }

    public String getReferral_code() {
        return referral_code;
    }

    public int getPrefered_outlet() {
        return prefered_outlet;
    }

    public String getCar_brand() {
        return car_brand;
    }

    public void setCar_brand(String car_brand) {
        this.car_brand = car_brand;
    }

    public String getCar_model() {
        return car_model;
    }

    public void setCar_model(String car_model) {
        this.car_model = car_model;
    }

    public String getCar_model_year() {
        return car_model_year;
    }

    public void setCar_model_year(String car_model_year) {
        this.car_model_year = car_model_year;
    }

    public String getCar_number() {
        return car_number;
    }

    public void setCar_number(String car_number) {
        this.car_number = car_number;
    }

    public String getCar_note() {
        return car_note;
    }

    public void setCar_note(String car_note) {
        this.car_note = car_note;
    }

    public String getCredit_card_number() {
        return credit_card_number;
    }

    public void setCredit_card_number(String credit_card_number) {
        this.credit_card_number = credit_card_number;
    }

    public String getCredit_card_type() {
        return credit_card_type;
    }

    public void setCredit_card_type(String credit_card_type) {
        this.credit_card_type = credit_card_type;
    }

    public String getCredit_card_month() {
        return credit_card_month;
    }

    public void setCredit_card_month(String credit_card_month) {
        this.credit_card_month = credit_card_month;
    }

    public String getCredit_card_year() {
        return credit_card_year;
    }

    public void setCredit_card_year(String credit_card_year) {
        this.credit_card_year = credit_card_year;
    }

    public String getCredit_card_cvv() {
        return credit_card_cvv;
    }

    public void setCredit_card_cvv(String credit_card_cvv) {
        this.credit_card_cvv = credit_card_cvv;
    }
}
