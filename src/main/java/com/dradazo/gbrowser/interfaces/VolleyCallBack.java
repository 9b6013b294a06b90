package com.dradazo.gbrowser.interfaces;

/**
 * Tells whether a request's check passed.
 */
public interface VolleyCallBack {
    void success(boolean result);
}
