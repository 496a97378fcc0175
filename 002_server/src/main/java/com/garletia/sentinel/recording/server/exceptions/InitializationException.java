/*
 * Unchecked wrapper that keeps any exception as its cause.
 */
package com.garletia.sentinel.recording.server.exceptions;

public class InitializationException extends RuntimeException {
  public InitializationException(Exception cause) {
    super(cause);
  }
}
