package com.calbeto.qahwa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Onboarding screen: goes straight on to the sign-in screen.
 */
public class OnboardingScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SplashSignInActivity.class));
        finish();
    }
}
