package com.branetor.core;

/**
 * A light backed by a native ambient light object.
 */
public class AmbientLight extends Light {

    /**
     * Create a new AmbientLight with the given color and intensity.
     *
     * @param color     The color that this light projects.
     * @param intensity The intensity of the light.
     */
    public AmbientLight(long color, float intensity) {
        super();
        mColor = color;
        mIntensity = intensity;
        // Fields are set before the native call so Java state matches the native light.
        mNativeRef = nativeCreateAmbientLight(color, intensity);
    }

    /**
     * Create a new AmbientLight with the default color and intensity.
     */
    public AmbientLight(){
        // Relies on mColor and mIntensity already holding their defaults from Light's
        // initialization.
        mNativeRef = nativeCreateAmbientLight(mColor, mIntensity);
    }

    private native long nativeCreateAmbientLight(long color, float intensity);
}
