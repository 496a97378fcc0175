// Stand-in for the Mule 4 runtime that loads the recording plug-in: it does the runtime's part and no more.
package example;

import com.garletia.sentinel.recording.server.RecordingPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.LocationPart;
import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.interception.InterceptionEvent;
import org.mule.runtime.api.interception.ProcessorInterceptorFactory;
import org.mule.runtime.api.interception.SourceInterceptorFactory;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.api.message.Error;
import org.mule.runtime.api.message.ItemSequenceInfo;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.http.api.HttpService;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import stubs.mule.http.JdkHttpService;

/**
 * Deploys one application: keeps the services that the plug-in registers, creates and injects
 * them, runs their lifecycle and feeds its interceptor factories one intercepted component a line:
 * {@code <correlationId> <COMPONENT_TYPE> <location> <namespace:name> [error message]}.
 */
public class MuleRuntimeStandIn implements CustomizationService {
  /**
   * Service ids mapped to their classes in registration order, which lifecycles() and the test's
   * list comparison rely on. Registering an id again replaces its class but keeps its first
   * position.
   */
  private final Map<String, Class<?>> registered = new LinkedHashMap<>();
  /**
   * Spring context holding the services. It is refreshed once, in deploy, and a
   * GenericApplicationContext refuses a second refresh, so one instance can deploy only once.
   */
  private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
  /**
   * Events keyed by correlation id, so every line with the same id shares one Event and its
   * counter. Nothing is ever removed, not even on undeploy.
   */
  private final Map<String, Event> events = new HashMap<>();

  /**
   * args[0] is the path of the line file. The plug-in's own lifecycle wraps the deployment:
   * initialise and start come before deploy, stop and dispose come after undeploy.
   */
  public static void main(String[] args) throws Exception {
    RecordingPlugin plugin = new RecordingPlugin();
    if (plugin.isDisabledOnEnvironment()) {
      System.out.println("The recording plug-in is disabled");
      return;
    }
    plugin.initialise();
    plugin.start();
    MuleRuntimeStandIn runtime = new MuleRuntimeStandIn();
    runtime.deploy(plugin, new JdkHttpService());
    // An empty line, or one with fewer than four fields, makes intercept throw
    // ArrayIndexOutOfBoundsException and ends the run.
    for (String line : Files.readAllLines(Path.of(args[0]))) {
      runtime.intercept(line);
    }
    runtime.undeploy();
    plugin.stop();
    plugin.dispose();
  }

  @Override
  public <T> void registerCustomServiceClass(String serviceId, Class<T> serviceClass) {
    // This only records the class. Nothing is created until deploy hands the classes to the
    // context.
    registered.put(serviceId, serviceClass);
  }

  /**
   * A live view of the keys, in registration order.
   */
  public Set<String> registered() {
    return registered.keySet();
  }

  /**
   * Bean names are the service ids given at registration, and getBean returns the same singleton
   * on every call.
   */
  public Object service(String name) {
    return context.getBean(name);
  }

  /**
   * Lets the plug-in register its services, then creates them, injecting @Named fields with the
   * service of that name and the HttpService with the given one, and initialises and starts them.
   */
  public void deploy(RecordingPlugin plugin, HttpService httpService) throws MuleException {
    // The plug-in registers its classes through registerCustomServiceClass on this object, so this
    // must run before they are copied into the context below.
    plugin.getDeploymentListener().onArtifactCreated("example-app", this);
    // Registered by type with a supplier, so any service that needs an HttpService receives the
    // instance passed in.
    context.registerBean(HttpService.class, () -> httpService);
    registered.forEach(context::registerBean);
    context.refresh();
    // Every service is initialised before any is started.
    for (Lifecycle service : lifecycles()) {
      service.initialise();
    }
    for (Lifecycle service : lifecycles()) {
      service.start();
    }
  }

  /**
   * Services stop in reverse registration order, and all of them stop before any is disposed.
   */
  public void undeploy() throws MuleException {
    List<Lifecycle> reversed = lifecycles();
    Collections.reverse(reversed);
    for (Lifecycle service : reversed) {
      service.stop();
    }
    reversed.forEach(Lifecycle::dispose);
  }

  /**
   * Only services that implement Lifecycle are kept. A new ArrayList is returned because undeploy
   * reverses the list in place.
   */
  private List<Lifecycle> lifecycles() {
    return registered.keySet().stream().map(this::service).filter(Lifecycle.class::isInstance)
        .map(Lifecycle.class::cast).collect(Collectors.toCollection(ArrayList::new));
  }

  /**
   * The limit of 5 keeps spaces inside the error message. For example, "a SOURCE f/source
   * http:listener boom now" gives the fields a, SOURCE, f/source, http:listener and "boom now".
   */
  public void intercept(String line) {
    String[] fields = line.split(" ", 5);
    // An identifier without a colon throws ArrayIndexOutOfBoundsException, and an unknown type
    // name makes valueOf throw IllegalArgumentException.
    String[] identifier = fields[3].split(":");
    Location location = new Location(fields[2],
        new Typed(new Identifier(identifier[0], identifier[1]), ComponentType.valueOf(fields[1])));
    // The first line seen for a correlation id fixes the event's originating location. Later lines
    // reuse that event even when their location differs.
    Event event = events.computeIfAbsent(fields[0], id -> new Event(id, new Context(location), new AtomicInteger()));
    // The counter goes up before any interceptor runs, so on the third line of id "a" the
    // interceptors see 3.
    event.passed().incrementAndGet();
    // The error from the fifth field goes only to the source interceptors.
    Optional<Throwable> thrown = fields.length > 4 ? Optional.of(new RuntimeException(fields[4])) : Optional.empty();
    // For each line, processor interceptors run before source interceptors. Each factory decides
    // through intercept(location), and get() is called again on every line.
    for (ProcessorInterceptorFactory factory : context.getBeansOfType(ProcessorInterceptorFactory.class).values()) {
      if (factory.intercept(location)) {
        factory.get().before(location, new HashMap<>(), event);
      }
    }
    for (SourceInterceptorFactory factory : context.getBeansOfType(SourceInterceptorFactory.class).values()) {
      if (factory.intercept(location)) {
        factory.get().afterCallback(location, event, thrown);
      }
    }
  }

  /**
   * The components are named like the interface getters, so the record's accessors implement them
   * directly.
   */
  record Identifier(String getNamespace, String getName) implements ComponentIdentifier {
    @Override
    public String getNamespaceUri() {
      return null;
    }

    @Override
    public String toString() {
      // Gives back the "namespace:name" form that the input line used.
      return getNamespace + ":" + getName;
    }
  }

  record Typed(ComponentIdentifier getIdentifier, ComponentType getType) implements TypedComponentIdentifier {
  }

  record Location(String getLocation, TypedComponentIdentifier getComponentIdentifier) implements ComponentLocation {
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
      return List.of();
    }

    @Override
    public String getRootContainerName() {
      // The first path segment, so "f/processors/0" gives "f". A location without a slash gives
      // the whole string.
      return getLocation.split("/")[0];
    }
  }

  /**
   * Carries only the originating location. The id, correlation id and received time are null.
   */
  record Context(ComponentLocation getOriginatingLocation) implements EventContext {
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
  }

  /**
   * The runtime's event of one correlation id.
   */
  record Event(String getCorrelationId, EventContext getContext, AtomicInteger passed) implements InterceptionEvent {
    /**
     * A plain snapshot of the event, which the sender serializes.
     */
    public Map<String, Object> resolve() {
      // Map.of builds the pair, and the HashMap copy makes it mutable. The count is read at call
      // time, so a snapshot taken after three lines holds 3.
      return new HashMap<>(Map.of("correlationId", getCorrelationId, "components", passed.get()));
    }

    /**
     * Every mutator ignores its arguments and returns this same event.
     */
    @Override
    public InterceptionEvent message(Message message) {
      return this;
    }

    @Override
    public InterceptionEvent variables(Map<String, Object> variables) {
      return this;
    }

    @Override
    public InterceptionEvent addVariable(String key, Object value, DataType mediaType) {
      return this;
    }

    @Override
    public InterceptionEvent addVariable(String key, Object value) {
      return this;
    }

    @Override
    public InterceptionEvent removeVariable(String key) {
      return this;
    }

    @Override
    public Map<String, TypedValue<?>> getVariables() {
      return Map.of();
    }

    /**
     * No message, error or binding context exists here, so callers get null or an empty Optional.
     */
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
    public Optional<ItemSequenceInfo> getItemSequenceInfo() {
      return Optional.empty();
    }

    @Override
    public BindingContext asBindingContext() {
      return null;
    }
  }
}
