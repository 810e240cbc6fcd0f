// Stand-in for the base class Light of an AR renderer's Java API: only the fields AmbientLight sets; the renderer itself is not here (defaults are stand-in choices: white, intensity 1).
package com.branetor.core;

public abstract class Light {
    protected long mNativeRef;
    protected long mColor = 0xFFFFFFFFL;
    protected float mIntensity = 1.0f;
}
