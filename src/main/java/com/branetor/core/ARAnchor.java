/*
 * Empty anchor class whose finalizer only calls the superclass finalizer.
 */
package com.branetor.core;

public class ARAnchor {
   @Override
   protected void finalize() throws Throwable {
      super.finalize();
   }
}
