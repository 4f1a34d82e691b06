/*
 * Lists notifications with their title, body and date, and lets a caller delete the one at a given
 * position. removeItem sends the delete request through removeNotification, then removes the row
 * locally at once without waiting for the reply. The server reply only decides which toast
 * appears. removeNotification builds a new OkHttp client and Retrofit instance on every call,
 * using ApiHelper's timeouts and base URL.
 */
package com.calbeto.qahwa.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.api.ApiHelper;
import com.calbeto.qahwa.api.QahwaService;
import com.calbeto.qahwa.models.Notification;
import com.calbeto.qahwa.utils.AlertBuilder;
import com.calbeto.qahwa.utils.Utils;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.List;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    /**
     * Holds the caller's list by reference, so removeItem also removes the entry from the caller's
     * list.
     */
    List<Notification> mItems;
    Activity activity;

    public NotificationsAdapter(List<Notification> mItems, Activity activity) {
        this.mItems = mItems;
        this.activity = activity;
    }

    public void updateList(List<Notification> newItems) {
        mItems = newItems;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_notification, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Notification item = mItems.get(position);

        viewHolder.title.setText(item.getTitle());
        viewHolder.details.setText(item.getBody());
        viewHolder.date.setText(item.getDate());
    }

    @Override
    public int getItemCount() {
        // mItems must not be null, because size() is called on it directly.
        return mItems.size();
    }

    /**
     * The item is read before the list is mutated so its id is still available; the request is
     * only queued at that point, so the local removal happens regardless of the server result.
     */
    public void removeItem(int position) {
        Notification item = mItems.get(position);
        removeNotification(item.getId());
        Log.i("RemoveID : ", "" + item.getId());
        mItems.remove(position);
        // notifyItemRemoved animates the removal, and notifyItemRangeChanged rebinds the rows that
        // moved up; for example, removing position 1 from five items leaves four and rebinds from
        // position 1.
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mItems.size());
    }

    public void removeNotification(int notificationID) {
        // The connect, read and write timeouts all use the same ApiHelper value and unit.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.setReadTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.setWriteTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.interceptors().add(new Utils.LoggingInterceptor());
        client.interceptors().add(new Interceptor() {

            @Override
            public com.squareup.okhttp.Response intercept(Interceptor.Chain chain)
                    throws IOException {

                // Adds a "Connection: close" header to every request made through this client,
                // asking the server to close the connection after the reply.
                Request newRequest = chain.request().newBuilder()
                        .addHeader("Connection", "close").build();
                return chain.proceed(newRequest);
            }
        });

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiHelper.SERVER_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();

        QahwaService service = retrofit.create(QahwaService.class);

        // enqueue sends the request asynchronously, and the result arrives in one of the two
        // callbacks below.
        Call<Integer> call = service.deleteNotification(notificationID);
        call.enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Response<Integer> response, Retrofit retrofit) {
                // Responses that are not successful show no toast at all.
                if (response.isSuccess()) {
                    Integer id = response.body();
                    // The body is the server's result: a value above zero counts as removed, while
                    // zero or a negative value shows the server error message.
                    if (id > 0) {
                        AlertBuilder.showToast(activity, "Notification removed", Toast.LENGTH_LONG);
                    } else {
                        AlertBuilder.showToast(activity, activity.getString(R.string.message_error_server), Toast.LENGTH_LONG);
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Network or conversion failures end here and show the generic error message.
                Log.w("", "Failed to OrderHistoryDetail: " + t.toString());
                AlertBuilder.showToast(activity, activity.getString(R.string.message_something_wrong), Toast.LENGTH_LONG);
            }
        });
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title, details, date;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.img_thumbnail);
            title = (TextView) itemView.findViewById(R.id.notification_title);
            details = (TextView) itemView.findViewById(R.id.notification_details);
            date = (TextView) itemView.findViewById(R.id.notification_date);
        }
    }
}
