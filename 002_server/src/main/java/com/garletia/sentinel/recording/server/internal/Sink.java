/*
 * Receives items one at a time through next and is ended by complete or error.
 */
package com.garletia.sentinel.recording.server.internal;

public interface Sink<T> {
  void complete();

  void error(Throwable e);

  Sink<T> next(T item);
}
