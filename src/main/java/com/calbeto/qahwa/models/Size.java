package com.calbeto.qahwa.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Size implements Parcelable {
    private int id;
    private String name;
    private int price;

    public Size(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
        price = json.optInt("price");
    }

    public Size() {
    }

    protected Size(Parcel in) {
        id = in.readInt();
        name = in.readString();
        price = in.readInt();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(price);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Size> CREATOR = new Creator<Size>() {
        @Override
        public Size createFromParcel(Parcel in) {
            return new Size(in);
        }

        @Override
        public Size[] newArray(int size) {
            return new Size[size];
        }
    };
}
