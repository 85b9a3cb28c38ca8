/*
 * Handles touches on one button of a two-button toggle so that a tap selects this button's mode.
 * On release it stores the mode in the holder, unchecks the button at otherIndex, then runs the
 * action.
 */
package ui;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import settingslisteners.TouchContextFactory;

import toggles.TextWatcherHolder;

/**
 * Touch listener of one button of a two-button toggle: a tap selects the button's mode (the
 * factory's mode), stores it, and unchecks the other button (otherIndex).
 */
public class TouchListener implements View.OnTouchListener {

    public final TextWatcherHolder holder;
    public final TouchContextFactory action;
    public final int otherIndex;

    public TouchListener(TextWatcherHolder holder, TouchContextFactory action, int otherIndex) {
        this.holder = holder;
        this.action = action;
        this.otherIndex = otherIndex;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // A disabled button still consumes the touch, so nothing else reacts to it.
        if (!view.isEnabled()) {
            return true;
        }
        // Down and move events are only consumed; the mode changes once, on release.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            holder.setMode(action.mode);
            holder.buttonAt(otherIndex).setChecked(false);
            action.run();
        }
        // The toggle's own click handling would flip the button back: the tap is consumed here.
        return true;
    }
}
