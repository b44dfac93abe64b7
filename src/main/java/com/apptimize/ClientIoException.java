/*
 * An IOException subtype that carries only a message and no cause.
 */
package com.apptimize;

import java.io.IOException;

public class ClientIoException extends IOException
{
  public ClientIoException(String msg)
  {
    super(msg);
  }
}
