// Stand-in for React Native's Promise: a JS promise handed to a native method; the app only resolves it.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);
}
