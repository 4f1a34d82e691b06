/*
 * Mixed app helpers: an OkHttp interceptor that logs each call, a Picasso transformation that
 * crops images to circles, runtime permission checks and status bar tinting. The permission checks
 * answer at once. When called from an activity, they also start the system request, whose result
 * comes back to that activity with the matching request code.
 */
package com.calbeto.qahwa.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.picasso.Transformation;

import java.io.IOException;

public class Utils {
    private static final int REQUEST_LOCATION_PERMISSION = 99;
    public static final int REQUEST_STORAGE_PERMISSION = 123;

    /** Logs each request and response. */
    public static class LoggingInterceptor implements Interceptor {
        private static final String TAG = "OkHttp";

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            long t1 = System.nanoTime();
            Log.d(TAG, "--> " + request.method() + " " + request.urlString());
            // The end time is taken before the body is read, so the logged time covers the call up
            // to the response headers, not the body download.
            Response response = chain.proceed(request);
            long t2 = System.nanoTime();
            ResponseBody body = response.body();
            // Reads the whole body into memory, because a response body can be consumed only once.
            byte[] bytes = body.bytes();
            // Nanoseconds become whole milliseconds, so 153,400,000 ns logs as 153ms; the body is
            // decoded as UTF-8 whatever its content type.
            Log.d(TAG, "<-- " + response.code() + " " + request.urlString() + " (" + (t2 - t1) / 1000000 + "ms) "
                    + new String(bytes, "UTF-8"));
            // The caller gets a fresh body built from the same bytes, since the original body is
            // now used up.
            return response.newBuilder().body(ResponseBody.create(body.contentType(), bytes)).build();
        }
    }

    /** Crops an image to a circle. */
    public static class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // Crops the centred square, so a 300x200 source gives size 200 at offset (50, 0).
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                    (source.getHeight() - size) / 2, size, size);
            // createBitmap can return the source itself, so the source is recycled only when a
            // different bitmap replaced it, as Picasso expects of a transformation.
            if (squared != source) {
                source.recycle();
            }
            Bitmap.Config config = squared.getConfig() != null ? squared.getConfig() : Bitmap.Config.ARGB_8888;
            Bitmap bitmap = Bitmap.createBitmap(size, size, config);
            Paint paint = new Paint();
            paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            float r = size / 2f;
            new Canvas(bitmap).drawCircle(r, r, r, paint);
            // The circle is already drawn into the new bitmap, so the square copy is no longer
            // needed.
            squared.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            return "circle";
        }
    }

    /** Asks for the location permission when missing (only an activity can ask). */
    public static boolean checkLocationPermission(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Only an activity can show the request dialog; any other context just gets false.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
        return false;
    }

    /** Answers whether storage access is granted already, asking for it otherwise. */
    public static boolean checkPermission(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (context instanceof Activity) {
            // Callers can match REQUEST_STORAGE_PERMISSION in onRequestPermissionsResult.
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        }
        return false;
    }

    public static void setStatusBarColor(int color, Window window) {
        // Below API 21 the call does nothing; the flag lets the window draw the status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }
}
