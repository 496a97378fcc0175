/*
 * Unchecked wrapper that carries an ExecutionException as its cause, so no throws clause is
 * needed.
 */
package com.garletia.sentinel.recording.server.exceptions;

import java.util.concurrent.ExecutionException;

public class FailedToCreateFlowException extends RuntimeException {
  public FailedToCreateFlowException(ExecutionException e) {
    super(e);
  }
}
