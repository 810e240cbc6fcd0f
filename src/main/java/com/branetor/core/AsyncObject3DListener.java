/*
 * Empty listener interface; it declares no methods, so implementers need nothing.
 */
package com.branetor.core;

public interface AsyncObject3DListener {

}
