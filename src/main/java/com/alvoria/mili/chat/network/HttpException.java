/*
 * Checked exception for HTTP failures; each constructor passes its message, cause or both straight
 * to Exception.
 */
package com.alvoria.mili.chat.network;

public class HttpException extends Exception
{
  private static final long serialVersionUID = 1L;

  public HttpException(String message)
  {
    super(message);
  }

  public HttpException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public HttpException(Throwable ex)
  {
    super(ex);
  }
}
