package com.dradazo.gbrowser.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A floating action button that the user can drag inside its parent. A tap opens its sub-items in
 * a row beside it, on the side with more room, and another tap closes them.
 */
public class MovableFloatingActionButton extends FloatingActionButton {

    /** A touch that moves less than this many pixels is a tap, not a drag. */
    private static final float CLICK_DRAG_TOLERANCE = 10;

    private final List<MovableFloatingActionSubButton> subItems = new ArrayList<>();
    private final List<Boolean> subItemsShown = new ArrayList<>();
    private boolean subItemsOpen = false;
    private float downRawX, downRawY, dX, dY;

    public MovableFloatingActionButton(Context context) {
        super(context);
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Adds a sub-item, closed; a sub-item that is hidden when added stays hidden when they open.
     */
    public void addSubItem(MovableFloatingActionSubButton sub) {
        subItems.add(sub);
        subItemsShown.add(sub.getVisibility() == View.VISIBLE);
        sub.setVisibility(View.GONE);
    }

    public void closeFabSubItems() {
        subItemsOpen = false;
        for (MovableFloatingActionSubButton sub : subItems) {
            sub.setVisibility(View.GONE);
        }
    }

    private void openFabSubItems() {
        subItemsOpen = true;
        setSubItemsXY(getX(), getY());
        for (int i = 0; i < subItems.size(); i++) {
            subItems.get(i).setVisibility(subItemsShown.get(i) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Whether the sub-item is shown when the sub-items are open; it takes effect at once.
     */
    public void setSubItemsShow(MovableFloatingActionSubButton sub, boolean show) {
        int index = subItems.indexOf(sub);
        if (index < 0) {
            return;
        }
        subItemsShown.set(index, show);
        sub.setVisibility(show && subItemsOpen ? View.VISIBLE : View.GONE);
        if (subItemsOpen) {
            setSubItemsXY(getX(), getY());
        }
    }

    /**
     * Places the shown sub-items in a row beside a main button at (x, y): on the side with more
     * room, then on the other side once a sub-item would leave the parent.
     */
    public void setSubItemsXY(float x, float y) {
        View parent = (View) getParent();
        boolean toTheLeft = parent != null && x + getWidth() / 2f > parent.getWidth() / 2f;
        float step = getWidth();
        int left = 0, right = 0;
        for (int i = 0; i < subItems.size(); i++) {
            if (!subItemsShown.get(i)) {
                continue;
            }
            MovableFloatingActionSubButton sub = subItems.get(i);
            sub.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            boolean roomLeft = x - (left + 1) * step >= 0;
            boolean roomRight = parent == null
                    || x + (right + 1) * step + sub.getMeasuredWidth() <= parent.getWidth();
            sub.setX((toTheLeft ? roomLeft || !roomRight : roomLeft && !roomRight)
                    ? x - ++left * step : x + ++right * step);
            sub.setY(y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                dX = getX() - downRawX;
                dY = getY() - downRawY;
                return true;
            case MotionEvent.ACTION_MOVE:
                View parent = (View) getParent();
                float x = Math.max(0, Math.min(parent.getWidth() - getWidth(), event.getRawX() + dX));
                float y = Math.max(0, Math.min(parent.getHeight() - getHeight(), event.getRawY() + dY));
                setX(x);
                setY(y);
                setSubItemsXY(x, y);
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getRawX() - downRawX) < CLICK_DRAG_TOLERANCE
                        && Math.abs(event.getRawY() - downRawY) < CLICK_DRAG_TOLERANCE) {
                    return performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (subItemsOpen) {
            closeFabSubItems();
        } else {
            openFabSubItems();
        }
        return true;
    }
}
