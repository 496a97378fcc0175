/*
 * Batches items fed through sinks and hands each full batch to one shared Sender. Every getSink
 * call builds a new SimpleSink with its own buffer and lock, so batches never mix across sinks.
 * next buffers items until the size limit is reached, and complete or error flushes whatever
 * remains.
 */
package com.garletia.sentinel.recording.server.internal;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublisherImpl<T> implements Publisher<T> {
  private static final transient Logger LOGGER =
      LoggerFactory.getLogger(PublisherImpl.class);
  private final Sender<T> sender;
  private final int bufferSize;

  public PublisherImpl(Sender<T> sender, int bufferSize) {
    this.sender = sender;
    this.bufferSize = bufferSize;
  }

  @Override
  public Sink<T> getSink() {
    return new SimpleSink<T>(sender, bufferSize);
  }

  static class SimpleSink<T> implements Sink<T> {
    private final List<T> items = new ArrayList<>();
    private final Sender<T> sender;
    private final int bufferSize;

    SimpleSink(Sender<T> sender, int bufferSize) {
      this.sender = sender;
      this.bufferSize = bufferSize;
    }

    @Override
    public void complete() {
      synchronized (items) {
        if (items.size() > 0) {
          sendAndClear();
        }
      }

    }

    @Override
    public void error(Throwable e) {
      complete();
    }

    @Override
    public Sink<T> next(T item) {

      synchronized (items) {
        items.add(item);
        // The >= test means a bufferSize of 0 or 1 sends every item on its own.
        if (items.size() >= bufferSize) {
          sendAndClear();
        }
      }
      return this;
    }

    private void sendAndClear() {
      // A copy is submitted because the buffer is cleared right after, while the sender may still
      // be using the list it received. With bufferSize 3, the third next call submits [a, b, c]
      // and empties the buffer. The returned Future is dropped.
      sender.submit(new ArrayList<>(items));
      LOGGER.info("Submitted list of length " + items.size());
      items.clear();
    }
  }
}
