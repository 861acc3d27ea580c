package com.selvarel.man;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The application; it holds the analytics instance that Utilidades sends the statistics to.
 */
public class MANAplicacion extends Application {

    private FirebaseAnalytics mFirebaseAnalytics;

    public synchronized FirebaseAnalytics getmFirebaseAnalytics() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return mFirebaseAnalytics;
    }
}
