package com.dradazo.gbrowser;

import com.dradazo.gbrowser.baselibrary.BaseApplication;

/**
 * The app's Application, named in the manifest; BaseApplication sets up the router and toasts.
 */
public class GbrowserApplication extends BaseApplication {

    public static final String TAG = "GbrowserApplication";
}
