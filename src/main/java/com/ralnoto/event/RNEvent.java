package com.ralnoto.event;

import com.facebook.react.bridge.ReadableMap;

/**
 * JS's answer to a native request, as ReceiveModule.receiveRN got it: {event, status, data}.
 * Every registered presenter receives it and picks the events it handles.
 */
public class RNEvent {

    private final ReadableMap result;

    public RNEvent(ReadableMap result) {
        this.result = result;
    }

    public ReadableMap getResult() {
        return result;
    }
}
