/*
 * Stores the Application object in a static field during onCreate and lazily builds one shared
 * Volley request queue. addToRequestQueue tags each request with TAG, so all of them can be
 * cancelled together by that tag. MultiDex is installed in attachBaseContext, before onCreate
 * runs.
 */
package com.zaltedex.dishari.dbhelper;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;

public class AppController extends Application {

    public static final String TAG = "AppController";

    private static AppController instance;

    private RequestQueue requestQueue;
    private static GoogleAnalytics analytics;

    /**
     * Returns null until onCreate has stored the instance.
     */
    public static synchronized AppController getInstance() {
        return instance;
    }

    public void addToRequestQueue(Request request) {
        request.setTag(TAG);
        getRequestQueue().add(request);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public RequestQueue getRequestQueue() {
        // The queue is made on first use and then reused by every later call.
        if (this.requestQueue == null) {
            this.requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return this.requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        analytics = GoogleAnalytics.getInstance(this);
    }
}
