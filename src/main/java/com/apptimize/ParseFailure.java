/*
 * A public checked exception that carries only a message string.
 */
package com.apptimize;

public class ParseFailure extends Exception {
  public ParseFailure(String message) {
    super(message);
  }
}
