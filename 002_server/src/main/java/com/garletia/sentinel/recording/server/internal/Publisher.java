/*
 * Hands out a Sink through which items of type T are fed.
 */
package com.garletia.sentinel.recording.server.internal;

public interface Publisher<T> {
  Sink<T> getSink();
}
