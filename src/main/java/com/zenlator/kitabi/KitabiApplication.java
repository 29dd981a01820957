/*
 * On process start, saves the application context in ContextHolder and initializes Firebase before
 * any component runs.
 */
package com.zenlator.kitabi;

import android.app.Application;

import com.google.firebase.FirebaseApp;

import app.ads.ContextHolder;

public class KitabiApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ContextHolder.context = getApplicationContext();
        FirebaseApp.initializeApp(this);
    }
}
