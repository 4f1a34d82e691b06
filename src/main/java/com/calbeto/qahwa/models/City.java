/*
 * Gson-mapped city with id, name and country id, with no accessors declared.
 */
package com.calbeto.qahwa.models;

import com.google.gson.annotations.SerializedName;

public class City {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("country_id")
    private int countryId;

}
