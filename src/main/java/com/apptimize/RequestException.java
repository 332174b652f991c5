/*
 * A public checked exception that carries only a message string.
 */
package com.apptimize;

public class RequestException extends Exception {
  public RequestException(String message) {
    super(message);
  }
}
