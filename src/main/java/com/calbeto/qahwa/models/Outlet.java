package com.calbeto.qahwa.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Outlet implements Parcelable {
    private int id;
    private String name;
    private String address;
    private String lat;
    private String lon;
    /** set by the app from the brand list, not read from JSON */
    private transient Brand brand;

    public Outlet() {
    }

    protected Outlet(Parcel in) {
        id = in.readInt();
        name = in.readString();
        address = in.readString();
        lat = in.readString();
        lon = in.readString();
        brand = in.readParcelable(Brand.class.getClassLoader());
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public Brand getBrand() {
        return brand;
    }

    public void setBrand(Brand brand) {
        this.brand = brand;
    }

    @Override
    public String toString() {
        return brand != null ? brand.getName() + " - " + name : name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(lat);
        dest.writeString(lon);
        dest.writeParcelable(brand, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Outlet> CREATOR = new Creator<Outlet>() {
        @Override
        public Outlet createFromParcel(Parcel in) {
            return new Outlet(in);
        }

        @Override
        public Outlet[] newArray(int size) {
            return new Outlet[size];
        }
    };
}
