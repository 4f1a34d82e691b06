/*
 * Declares a Retrofit call that fetches the whole country list from the data API.
 */
package com.calbeto.qahwa.api;

import com.calbeto.qahwa.models.Country;

import java.util.List;

import retrofit.Call;
import retrofit.http.GET;

public interface CountriesService {
	@GET("/api/data/GetAllCountries")
	Call<List<Country>> getCountries();
}
