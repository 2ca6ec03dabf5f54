/*
 * IOException for a failed HTTP request that keeps the numeric status code and adds it to the
 * message.
 */
package app.imageload;

import java.io.IOException;

public final class HttpException extends IOException {

  public final int statusCode;

  public HttpException(String message, int statusCode) {
    this(message, statusCode, null /*cause*/);
  }

  public HttpException(int statusCode) {
    this("Http request failed", statusCode);
  }

  public HttpException(String message, int statusCode, Throwable cause) {
    // The message becomes e.g. "Http request failed, status code: 404" for the single-argument
    // constructor.
    super(message + ", status code: " + statusCode, cause);
    this.statusCode = statusCode;
  }
}
