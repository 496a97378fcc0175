/*
 * Accepts a batch of items for delivery and returns a Future tracking that delivery.
 */
package com.garletia.sentinel.recording.server.internal;

import java.util.List;
import java.util.concurrent.Future;

public interface Sender<T> {
  Future<Void> submit(List<T> items);
}
