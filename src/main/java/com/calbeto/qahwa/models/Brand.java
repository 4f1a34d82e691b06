package com.calbeto.qahwa.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Brand implements Parcelable {
    private String id;
    private String name;
    private String logo;
    private String primary_color;
    private int country_id;
    private List<Outlet> outlets;

    public Brand() {
    }

    /** the outlets are not parcelled: each parcelled Outlet carries its Brand */
    protected Brand(Parcel in) {
        id = in.readString();
        name = in.readString();
        logo = in.readString();
        primary_color = in.readString();
        country_id = in.readInt();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public String getPrimaryColor() {
        return primary_color;
    }

    public void setPrimaryColor(String primaryColor) {
        this.primary_color = primaryColor;
    }

    public int getCountryId() {
        return country_id;
    }

    public List<Outlet> getOutlets() {
        return outlets;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(logo);
        dest.writeString(primary_color);
        dest.writeInt(country_id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Brand> CREATOR = new Creator<Brand>() {
        @Override
        public Brand createFromParcel(Parcel in) {
            return new Brand(in);
        }

        @Override
        public Brand[] newArray(int size) {
            return new Brand[size];
        }
    };
}
