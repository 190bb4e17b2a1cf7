package com.talbedor.mobilepos;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher and notification target: opens the home screen when a user is signed in, else the
 * login screen, and closes itself.
 */
public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (clsUser.getIsUserLoggedIn(getApplicationContext()))
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        else
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        finish();
    }
}
