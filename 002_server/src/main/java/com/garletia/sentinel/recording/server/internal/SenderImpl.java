/*
 * Delivers batches of containers as HTTP POSTs. submit queues the work on the executor. There,
 * buildWrapper takes the correlation id from the first container, turns each location into a
 * "location,identifier" string, and serializes the resolved events into one byte array. innerSend
 * then serializes that wrapper again with the same protocol and posts the bytes to the fixed URI.
 * EventListWrapper defines its own Kryo layout, which write and read must keep in the same order.
 */
package com.garletia.sentinel.recording.server.internal;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.garletia.sentinel.recording.commons.wrappers.Container;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.interception.InterceptionEvent;
import org.mule.runtime.api.serialization.SerializationProtocol;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.entity.InputStreamHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SenderImpl implements Sender<Container> {
  private static final transient Logger LOGGER =
      LoggerFactory.getLogger(SenderImpl.class);

  private final SerializationProtocol kryoSerializer;
  private URI uri;
  private final HttpClient client;
  private final ExecutorService executor;

  public SenderImpl(SerializationProtocol kryoSerializer,
                    URI uri,
                    HttpClient client,
                    ExecutorService executor) {
    this.kryoSerializer = kryoSerializer;
    this.uri = uri;
    this.client = client;
    this.executor = executor;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Future<Void> submit(@NotNull List<Container> items) {
    // The lambda returns nothing, so it is a Runnable; the Future's get yields null on success,
    // and the cast only narrows the wildcard type. The try block throws no checked exceptions, so
    // the catch can rethrow e, which fails the Future after logging.
    return (Future<Void>) executor.submit(() -> {
      try {
        innerSend(buildWrapper(items));
      } catch (Exception e) {
        LOGGER.warn("Failed to process items", e);
        throw e;
      }
    });
  }

  private void innerSend(EventListWrapper object) {
    LOGGER.info("Sending data for " + object.correlationId);
    // The wrapper is serialized fully into memory first so that Content-Length can be set from the
    // exact byte count.
    byte[] bytes = getKryoSerializer().serialize(object);
    try (InputStream buf = new ByteArrayInputStream(bytes)) {
      HttpEntity entity = new InputStreamHttpEntity(buf);
      HttpRequest request = HttpRequest.builder()
          .method(HttpConstants.Method.POST)
          .uri(uri)
          .addHeader("Content-Type", "application/x-kryo")
          .addHeader("Content-Length", Integer.toString(bytes.length))
          .entity(entity)
          .build();
      client.send(request);
    } catch (TimeoutException | IOException e) {
      // Timeouts and I/O failures from the client become unchecked, so submit's catch logs them
      // and the Future fails.
      throw new IllegalStateException("Failed to send: " + object, e);
    }

  }

  private EventListWrapper buildWrapper(List<Container> containers) {
    EventListWrapper.Builder builder = new EventListWrapper.Builder();
    // The list must not be empty: get on an empty Optional throws NoSuchElementException, which
    // fails the submitted task. Only the first container's correlation id is kept; any other ids
    // in the batch are not recorded.
    Container firstContainer = containers.stream().findFirst().get();
    builder.withCorrelationId(firstContainer.getCorrelationId());
    Function<ComponentLocation, String> pathBuilder = l -> {
      return l.getLocation() + "," + l.getComponentIdentifier().getIdentifier();
    };
    builder.withLocations(containers.stream()
        .map(Container::getLocation).map(pathBuilder)
        .collect(Collectors.toList()));
    // resolve is looked up once on the first event's class and reused for every event. An event of
    // another class makes invoke throw IllegalArgumentException, which leaves a null like any
    // failed call.
    Function<InterceptionEvent, Object> resolveMapper =
        makeResolve(firstContainer);
    // The events are serialized here as one list, one entry per container in order, with a null
    // wherever resolve failed. The wrapper treats these bytes as opaque, and innerSend serializes
    // the wrapper again.
    byte[] events = getKryoSerializer().serialize(containers.stream()
        .map(Container::getEvent)
        .map(resolveMapper)
        .collect(Collectors.toList()));
    builder.withEvents(events);
    return builder.build();
  }

  private Function<InterceptionEvent, Object> makeResolve(
                                                          Container firstContainer) {
    try {
      // getDeclaredMethod finds only a method declared on that exact class, not an inherited one.
      // It may return a non-public method, which setAccessible makes callable.
      Method resolve =
          firstContainer.getEvent().getClass().getDeclaredMethod("resolve");
      resolve.setAccessible(true);
      return ie -> {
        try {
          return resolve.invoke(ie);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
          LOGGER.warn("Couldn't extract event", e);
        }
        return null;
      };
    } catch (NoSuchMethodException e) {
      // A missing resolve method fails the whole batch before any event is serialized.
      throw new IllegalArgumentException("Couldn't find resolve method on event",
                                         e);
    }
  }

  private SerializationProtocol getKryoSerializer() {
    return kryoSerializer;
  }

  /**
   * Carries one batch: the correlation id, one location string per container, and the
   * already-serialized event list.
   */
  public static class EventListWrapper implements KryoSerializable {
    private String correlationId;
    private byte[] events;
    private List<String> locations;

    EventListWrapper(String correlationId, List<String> locations,
                     byte[] events) {
      this.correlationId = correlationId;
      this.locations = locations;
      this.events = events;
    }

    /**
     * The layout is the correlation id, the location count as an unsigned varint, each location,
     * then the event byte length as a varint followed by the raw bytes. read must consume the
     * fields in exactly this order.
     */
    public void write(Kryo kryo, Output output) {
      output.writeString(correlationId);
      output.writeVarInt(locations.size(), true);
      for (String location : locations) {
        output.writeString(location);
      }
      output.writeVarInt(events.length, true);
      output.writeBytes(events);
    }

    /**
     * Mirrors write. The length prefixes tell it how many strings and bytes to read, and it builds
     * a new location list instead of reusing one.
     */
    public void read(Kryo kryo, Input input) {
      this.correlationId = input.readString();
      int numLocations = input.readVarInt(true);
      this.locations = new ArrayList<>();
      for (int i = 0; i < numLocations; ++i) {
        this.locations.add(input.readString());
      }
      int eventSize = input.readVarInt(true);
      this.events = input.readBytes(eventSize);
    }

    /**
     * Fields left unset stay null in the built wrapper, while write needs both locations and
     * events to be non-null.
     */
    static class Builder {
      private byte[] events;
      private String correlationId;
      private List<String> locations;

      EventListWrapper build() {
        return new EventListWrapper(correlationId, locations, events);
      }

      Builder withEvents(byte[] events) {
        this.events = events;
        return this;
      }

      Builder withCorrelationId(String correlationId) {
        this.correlationId = correlationId;
        return this;
      }

      Builder withLocations(List<String> locations) {
        this.locations = locations;
        return this;
      }
    }
  }
}
