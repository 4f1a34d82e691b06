package com.calbeto.qahwa;

import android.app.Application;

import com.calbeto.qahwa.utils.PrefManager;

public class QahwaApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PrefManager.init(this);
    }
}
