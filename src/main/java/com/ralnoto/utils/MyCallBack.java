/*
 * Single no-argument callback, used to resume work after an asynchronous step.
 */
package com.ralnoto.utils;

public interface MyCallBack {

    void onCallback();
}
