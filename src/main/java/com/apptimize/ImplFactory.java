/*
 * Supplies a new DefaultImpl instance on each createDefault call.
 */
package com.apptimize;

public class ImplFactory {
  public static Impl createDefault() {
    return new DefaultImpl();
  }
}
