/*
 * Lazily creates one Volley request queue and shares it across the app; callers get it through
 * getInstance and queue requests on it.
 */
package com.dradazo.gbrowser.Utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue.
 */
public class AppHttpSingleton {

    private static AppHttpSingleton instance;
    private final RequestQueue requestQueue;

    private AppHttpSingleton(Context context) {
        // The application context keeps the queue from holding an activity alive.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized AppHttpSingleton getInstance(Context context) {
        // Synchronized, so racing first calls make only one queue; later context arguments are
        // ignored.
        if (instance == null) {
            instance = new AppHttpSingleton(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
