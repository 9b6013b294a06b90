/*
 * Stand-in for the toast library com.hjq.toast, which no registry reachable here serves: a small
 * replacement with the one member the app calls. init keeps the application, as the library does,
 * so that later toasts have a context.
 */
package com.hjq.toast;

import android.app.Application;

public final class ToastUtils {

    private static Application application;

    private ToastUtils() {
    }

    public static void init(Application app) {
        application = app;
    }
}
