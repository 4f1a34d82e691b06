/*
 * Retrofit interface for the order endpoints: listing, placing, cancelling and rating orders, and
 * adding, removing and fetching favourites. Each method only builds a Call, and nothing goes over
 * the network until the caller executes or enqueues it.
 */
package com.calbeto.qahwa.orders.service;

import com.calbeto.qahwa.orders.model.Order;

import java.util.List;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface OrdersService {
    /**
     * A null customerId leaves the customer_id parameter out of the query string.
     */
    @GET("/api/orders/GetAllOrders") Call<List<Order>> GetAllOrders(@Query("customer_id") Integer customerId);

    @POST("/api/orders/addOrder") Call<Order> addOrder(@Body Order order);

    @GET("/api/orders/cancelOrder") Call<Integer> cancelOrder(@Query("customer_id") int customerId,
            @Query("order_id") int orderId);

    @GET("/api/orders/rateOrder") Call<Integer> rateOrder(@Query("order_id") int orderId, @Query("rate") int rating,
            @Query("comment") String comment);

    /**
     * Takes the order id as a String, while removeFavorite takes an Integer.
     */
    @GET("/api/orders/addFavourite") Call<Order> addFavourite(@Query("order_id") String orderId);

    @GET("/api/orders/removeFavorite") Call<Integer> removeFavorite(@Query("order_id") Integer orderId);

    @GET("/api/orders/getAllFavouriteProduct") Call<List<Order>> getAllFavouriteProduct(@Query("customer_id") Integer customerId);

    @GET("/api/orders/getFavouriteProduct") Call<Order> getFavouriteProduct(@Query("customer_id") Integer customerId,
            @Query("product_id") Integer productId);
}
