/*
 * Carries an order's rating through a Parcel, and Order parcels its review through this class. The
 * only constructor reads the rate from a Parcel, so in this code new instances come only from
 * CREATOR.
 */
package com.calbeto.qahwa.orders.model;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderReview implements Parcelable {
    private int rate;

    protected OrderReview(Parcel in) {
        rate = in.readInt();
    }

    public int getRate() {
        return rate;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This single int must mirror the read in the constructor.
        dest.writeInt(rate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OrderReview> CREATOR = new Creator<OrderReview>() {
        @Override
        public OrderReview createFromParcel(Parcel in) {
            return new OrderReview(in);
        }

        @Override
        public OrderReview[] newArray(int size) {
            return new OrderReview[size];
        }
    };
}
