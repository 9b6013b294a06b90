/*
 * Base activity that keeps state shared by its subclasses: a context, a main-thread handler, the
 * shared bitmap disk cache, a list of attached fragments and a foreground flag. The onCreate here
 * does not call initVars; a subclass must call it before it uses ctx, handler, diskLruCache or
 * fragmentList.
 */
package com.dradazo.gbrowser.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dradazo.gbrowser.misc.BitmapDiskLruCache;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {

    protected final static String TAG = "BaseActivity";
    protected Context ctx;
    protected Handler handler;
    protected BitmapDiskLruCache diskLruCache;
    /**
     * Stays null until the first fragment attaches; after that it holds each fragment attached and
     * not yet detached.
     */
    public List<Fragment> fragmentList;
    /**
     * Set true in onCreate and onResume and false in onPause, so it is false between pause and the
     * next resume.
     */
    boolean inForeground = false;

    protected void initVars() {
        ctx = this;
        // Bound to the main looper, so posted runnables run on the UI thread whichever thread
        // posts them.
        handler = new Handler(Looper.getMainLooper());
        diskLruCache = BitmapDiskLruCache.getInstance(getApplicationContext());
        FragmentManager fm = getSupportFragmentManager();
        // Passing false tracks only fragments of this manager, not fragments nested inside child
        // managers.
        fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {

            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment fragment, Context context) {
                // The list is created lazily here rather than in initVars, so it is null until a
                // fragment attaches.
                if (fragmentList == null) {
                    fragmentList = new ArrayList<>();
                }
                fragmentList.add(fragment);
                super.onFragmentAttached(fm, fragment, context);
            }

            @Override
            public void onFragmentDetached(FragmentManager fm, Fragment fragment) {
                // Guards a detach that arrives while no fragment has ever attached and the list is
                // still null.
                if (fragmentList != null) {
                    fragmentList.remove(fragment);
                }
                super.onFragmentDetached(fm, fragment);
            }
        }, false);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inForeground = true;
    }

    @Override
    protected void onResume() {
        inForeground = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        inForeground = false;
        super.onPause();
    }

    protected boolean isInForeground() {
        return inForeground;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
    }
}
