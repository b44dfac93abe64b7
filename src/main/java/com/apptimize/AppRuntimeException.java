/*
 * Unchecked exception that can be thrown bare or can wrap a causing throwable.
 */
package com.apptimize;

public class AppRuntimeException extends RuntimeException  {
    public AppRuntimeException() {
        super();
    }

    public AppRuntimeException(Throwable e) {
        super(e);
    }
}
