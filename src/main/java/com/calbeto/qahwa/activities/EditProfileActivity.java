package com.calbeto.qahwa.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.calbeto.qahwa.fragments.EditProfileFragment;

/**
 * Hosts {@link EditProfileFragment}; registration mode is set by the caller in Global.RegMode.
 */
public class EditProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new EditProfileFragment()).commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // the form asked for storage through this activity
        getSupportFragmentManager().findFragmentById(android.R.id.content)
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
