package com.cyretra.essenzaapp;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities; gives the helpers typed access to the application.
 */
public class BaseActivity extends AppCompatActivity {
    public EssenzaApplication getEssenzaApplication() {
        return (EssenzaApplication) getApplication();
    }
}
