package com.dradazo.gbrowser.misc;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * One item of a MovableFloatingActionButton; the main button shows, hides and places it.
 */
public class MovableFloatingActionSubButton extends FloatingActionButton {

    public MovableFloatingActionSubButton(Context context) {
        super(context);
    }

    public MovableFloatingActionSubButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovableFloatingActionSubButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
