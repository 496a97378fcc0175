/*
 * Holds one recorded step of an intercepted Mule event as a typed record: START, DATA, END or
 * ERROR, plus the component location, the interception event, the processor parameters and an
 * optional throwable. It can also build end markers that have no live event behind them: the
 * shared STOPPED instance and ERROR containers created per correlation id. Those markers use
 * private placeholder location, event and context types. These carry only a location string, a
 * component type and a correlation id, and answer every other query with null or empty. The
 * placeholder location and event implement Kryo's read and write so that a marker can be
 * serialized and rebuilt.
 */
package com.garletia.sentinel.recording.commons.wrappers;

import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.UNKNOWN;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Null;

import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.LocationPart;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.interception.InterceptionEvent;
import org.mule.runtime.api.interception.ProcessorParameterValue;
import org.mule.runtime.api.message.Error;
import org.mule.runtime.api.message.ItemSequenceInfo;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.Authentication;

public class Container{
  /**
   * One shared end marker with type ERROR, so isEndType is true for it; every call to stopped()
   * returns this same instance.
   */
  public static final transient Container STOPPED = makeDummyContainer(Type.ERROR, "stopping-server-id", "RecordingServer.stop", UNKNOWN);

  private final ComponentLocation location;
  private final InterceptionEvent event;
  private final Map<String, ProcessorParameterValue> parameters;
  private final Throwable error;

  private Type type;

  /**
   * Stores the given references as they are, with no copying, so later changes to the caller's
   * parameters map show through getParameters.
   */
  public Container(@NotNull final Type type,
                   @NotNull final ComponentLocation location,
                   @NotNull final InterceptionEvent event,
                   @NotNull final Map<String, ProcessorParameterValue> parameters,
                   @Null final Throwable error) {
    this.type = type;
    this.location = location;
    this.event = event;
    this.parameters = parameters;
    this.error = error;
  }

  private Container() {
    this(null, null, null, null, null);
  }
  public static Container stopped() {
    return STOPPED;
  }
  /**
   * Unlike stopped(), this builds a new ERROR container on each call that carries the caller's
   * correlation id, with the same location string as STOPPED.
   */
  public static Container error(String correlationId) {
    return makeDummyContainer(Type.ERROR, correlationId, "RecordingServer.stop", UNKNOWN);
  }
  @NotNull
  public Type type() {
    return type;
  }

  /**
   * Covers the same five fields as equals, so equal containers hash alike.
   */
  @Override
  public int hashCode() {
    return Objects.hash(type, location, event, parameters, error);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Container container = (Container) o;
    // Only error is compared null-safely; location, event and parameters are dereferenced
    // directly. The placeholder types keep Object's identity equality, so two results of
    // error("abc") are not equal: each has its own DummyLocation and DummyEvent.
    return location.equals(container.location) && event.equals(container.event) && parameters.equals(container.parameters) && Objects.equals(error, container.error) && type == container.type;
  }

  public enum Type {
    START, DATA, END, ERROR;

    /**
     * Both END and ERROR close a sequence, so the STOPPED and error() markers count as ends.
     */
    public boolean isEndType() {
      return this == END || this == ERROR;
    }
  }

  public String getCorrelationId() {
    return event.getCorrelationId();
  }

  /**
   * Reads through the event's context rather than the location field; for markers both return the
   * same DummyLocation object.
   */
  public ComponentLocation getOriginalLocation() {
    return event.getContext().getOriginatingLocation();
  }
  public ComponentLocation getLocation() {
    return location;
  }
  public InterceptionEvent getEvent() {
    return event;
  }
  public Map<String, ProcessorParameterValue> getParameters() {
    return parameters;
  }
  public Throwable getError() {
    return error;
  }

  /**
   * A single DummyLocation is shared by the container and the event's context. Parameters start as
   * an empty mutable HashMap and error is null.
   */
  private static Container makeDummyContainer(Type type, String correlationId, String location, ComponentType componentType) {
    DummyLocation dummyLocation = new DummyLocation(location, componentType);
    return new Container(type, dummyLocation, new DummyEvent(correlationId, dummyLocation), new HashMap<>(), null);
  }

  /**
   * Only the location string and the component type carry data; file, line and column are empty,
   * while parts and the root container name are null.
   */
  private static class DummyLocation implements ComponentLocation, KryoSerializable {

    private String location;
    private TypedComponentIdentifier componentIdentifier;

    DummyLocation(String location, ComponentType type) {
      this.componentIdentifier = new DummyTypedComponentIdentifier(new DummyComponentIdentifier(), type);
      this.location  = location;
    }
    @Override
    public String getLocation() {
      return location;
    }

    @Override
    public Optional<String> getFileName() {
      return Optional.empty();
    }

    @Override
    public Optional<Integer> getLineInFile() {
      return Optional.empty();
    }

    @Override
    public Optional<Integer> getStartColumn() {
      return Optional.empty();
    }

    @Override
    public List<LocationPart> getParts() {
      return null;
    }

    @Override
    public TypedComponentIdentifier getComponentIdentifier() {
      return componentIdentifier;
    }

    @Override
    public String getRootContainerName() {
      return null;
    }

    @Override
    public void write(Kryo kryo, Output output) {
      output.writeString(this.location);
      output.writeString(this.getComponentIdentifier().getType().name());
    }

    @Override
    public void read(Kryo kryo, Input input) {
      this.location = input.readString();
      // Enum.valueOf throws IllegalArgumentException if the stored name is not a ComponentType
      // constant.
      ComponentType type = Enum.valueOf(ComponentType.class, input.readString());
      // The identifier is rebuilt rather than read, which loses nothing because
      // DummyComponentIdentifier holds no state.
      this.componentIdentifier = new DummyTypedComponentIdentifier(new DummyComponentIdentifier(), type);
    }

    private static class DummyTypedComponentIdentifier implements TypedComponentIdentifier {
      private final ComponentIdentifier identifier;
      private final ComponentType type;
      DummyTypedComponentIdentifier(ComponentIdentifier identifier, ComponentType type) {
        this.identifier = identifier;
        this.type = type;
      }

      @Override
      public ComponentType getType() {
        return type;
      }

      @Override
      public ComponentIdentifier getIdentifier() {
        return identifier;
      }
    }
    /**
     * Namespace, URI and name are all null, so only toString gives the identifier any text.
     */
    private static class DummyComponentIdentifier implements ComponentIdentifier {
      @Override
      public String getNamespace() {
        return null;
      }

      @Override
      public String getNamespaceUri() {
        return null;
      }

      @Override
      public String getName() {
        return null;
      }
      @Override
      public String toString() {
        return "recordingserver";
      }
    }
  }
  /**
   * Only the correlation id and the context carry data. Each mutator returns null instead of a
   * changed event, so calls on it cannot be chained.
   */
  private static class DummyEvent implements InterceptionEvent, KryoSerializable {
    private String correlationId;
    private EventContext context;
    DummyEvent(String correlationId, DummyLocation location) {
      this.correlationId = correlationId;
      this.context = new DummyContext(location);
    }
    @Override
    public InterceptionEvent message(Message message) {
      return null;
    }

    @Override
    public InterceptionEvent variables(Map<String, Object> variables) {
      return null;
    }

    @Override
    public InterceptionEvent addVariable(String key, Object value, DataType mediaType) {
      return null;
    }

    @Override
    public InterceptionEvent addVariable(String key, Object value) {
      return null;
    }

    @Override
    public InterceptionEvent removeVariable(String key) {
      return null;
    }

    @Override
    public Map<String, TypedValue<?>> getVariables() {
      return null;
    }

    @Override
    public Message getMessage() {
      return null;
    }

    @Override
    public Optional<Authentication> getAuthentication() {
      return Optional.empty();
    }

    @Override
    public Optional<Error> getError() {
      return Optional.empty();
    }

    @Override
    public String getCorrelationId() {
      return correlationId;
    }

    @Override
    public Optional<ItemSequenceInfo> getItemSequenceInfo() {
      return Optional.empty();
    }

    @Override
    public EventContext getContext() {
      return context;
    }

    @Override
    public BindingContext asBindingContext() {
      return null;
    }

    /**
     * Resolves to itself, so that a batch holding a dummy container still ships.
     */
    Object resolve() {
      return this;
    }

    @Override
    public void write(Kryo kryo, Output output) {
      output.writeString(correlationId);
      // Kryo hands a KryoSerializable to its own write, so this emits DummyLocation's two strings.
      kryo.writeObject(output, context.getOriginatingLocation());
    }

    @Override
    public void read(Kryo kryo, Input input) {
      correlationId = input.readString();
      // Reads the location back as a DummyLocation, so the originating location written must have
      // been one; makeDummyContainer always ensures this.
      context = new DummyContext(kryo.readObject(input, DummyLocation.class));
    }
  }
  /**
   * Holds only the originating location. Id, correlation id and received time are null, so a
   * marker's correlation id must be read from the event, not from its context.
   */
  private static class DummyContext implements EventContext {
    private final ComponentLocation originatingLocation;
    DummyContext(ComponentLocation dummyLocation) {
      this.originatingLocation = dummyLocation;
    }


    @Override
    public String getId() {
      return null;
    }

    @Override
    public String getCorrelationId() {
      return null;
    }

    @Override
    public Instant getReceivedTime() {
      return null;
    }

    @Override
    public ComponentLocation getOriginatingLocation() {
      return originatingLocation;
    }
  }

}
