/*
 * Retrofit endpoints of the data and menu APIs: login and registration, customer updates,
 * free-coffee and redeem checks, notifications, addresses, products, brands, outlets, cars,
 * feedback and location reporting. Retrofit builds an implementation from these annotations, as
 * LocationMonitorService does with retrofit.create. Each method returns a Call that the caller
 * runs with execute or enqueue.
 */
package com.calbeto.qahwa.api;

import com.calbeto.qahwa.models.Brand;
import com.calbeto.qahwa.models.CarModelsInfo;
import com.calbeto.qahwa.models.CarsInfo;
import com.calbeto.qahwa.models.Category;
import com.calbeto.qahwa.models.Customer;
import com.calbeto.qahwa.models.FreeCoffee;
import com.calbeto.qahwa.models.LocationUpdate;
import com.calbeto.qahwa.models.Notification;
import com.calbeto.qahwa.models.Outlet;
import com.calbeto.qahwa.models.ProductDetails;
import com.calbeto.qahwa.models.Redeem;

import java.util.List;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface QahwaService {
	/**
	 * Form-encoded POST, so the email and password travel as form fields in the request body, not
	 * in the URL.
	 */
	@FormUrlEncoded
	@POST("api/data/login")
	Call<Customer> login(@Field("email") String email, @Field("password") String password);

	@GET("/api/data/checkCustomerBySocial") Call<Customer> checkCustomerBySocial(@Query("facebook_id") String facebookId);

	/**
	 * The whole Customer is serialized as the request body by the client's converter, which is
	 * Gson in LocationMonitorService.
	 */
	@POST("/api/data/Register") Call<Customer> register(@Body Customer customer);

	@POST("/api/data/updateCar") Call<Customer> updateCar(@Body Customer customer);

	@POST("/api/data/updatePayment") Call<Customer> updatePayment(@Body Customer customer);

	@GET("/api/data/GetFreeCoffeeCount")
	Call<FreeCoffee> getFreeCoffee(@Query("customer_id") int customer_id);

	@GET("/api/data/GetAllNotifications") Call<List<Notification>> GetNotifications();

	/**
	 * Both values are appended as query parameters, for example ?customer_id=5&redeem_code=ABC.
	 */
	@GET("/api/data/ValidateRedeemCode") Call<Redeem> checkRedeemCode(@Query("customer_id") int customer_id,
			@Query("redeem_code") String redeem_code);

	/**
	 * Integer result: Gson parses a response body that is a bare JSON number.
	 */
	@GET("/api/data/RemoveNotification") Call<Integer> deleteNotification(@Query("id") int id);

	/**
	 * Each argument becomes a query parameter whose key comes from the annotation, not the Java
	 * name, so preferredOutlet is sent as prefered_outlet.
	 */
	@GET("/api/data/addAddress") Call<Integer> addAddress(@Query("customer_id") int customerId,
			@Query("title") String title, @Query("address") String address, @Query("lat") String lat,
			@Query("lon") String lon, @Query("departure_from") String departureFrom,
			@Query("departure_before") String departureBefore,
			@Query("prefered_outlet") String preferredOutlet);

	@GET("/api/menu/getproduct") Call<ProductDetails> getProduct(@Query("product_id") String id);

	@GET("/api/data/RevokePreference") Call<Integer> deleteFreeCoffee(@Query("id") int id);

	@GET("/api/data/getallbrands") Call<List<Brand>> getBrands();

	@GET("api/menu/getallproducts?")
	Call<List<Category>> getProducts(@Query("brand_id") String brand_id, @Query("outlet_id") String outlet_id);

	/**
	 * customerId is a boxed Integer; Retrofit leaves out a query parameter whose value is null.
	 */
	@GET("/api/data/UserFeedback") Call<Integer> sendFeedback(@Query("type") String type, @Query("subject") String subject,
			@Query("body") String body, @Query("customer_id") Integer customerId);

	@GET("/api/data/GetAllOutlets") Call<List<Outlet>> GetOutlets();

	@GET("/api/data/GetCars") Call<List<CarsInfo>> getCars();

	@GET("/api/data/GetCarmodels") Call<List<CarModelsInfo>> getCarModel(@Query("carId") int carId);

	/**
	 * Used by LocationMonitorService: eta holds the local HH:mm:ss time, olat and olon hold the
	 * outlet coordinates, and a status code of 0 in the reply ends tracking there.
	 */
	@GET("/api/data/UpdateCustomerPosition") Call<LocationUpdate> locationUpdate(
			@Query("customer_id") String customer_id, @Query("lat") String lat, @Query("lon") String lon,
			@Query("eta") String eta, @Query("olat") String olat, @Query("olon") String olon);
}
