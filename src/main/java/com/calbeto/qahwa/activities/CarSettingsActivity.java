package com.calbeto.qahwa.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.calbeto.qahwa.fragments.CarSettingsFragment;

/**
 * Hosts {@link CarSettingsFragment} (after registration, or from the payment and redeem pages).
 */
public class CarSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new CarSettingsFragment()).commit();
        }
    }
}
