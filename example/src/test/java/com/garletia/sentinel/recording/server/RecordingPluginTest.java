/*
 * Runs the recording plug-in end to end through MuleRuntimeStandIn. A storage stub listens on a
 * free port and adds each shipped batch to a list. Before each test, the enable, host and port
 * properties are set, and afterwards every recording property is cleared, so no setting leaks from
 * one test into the next. Most tests deploy a fresh plug-in, feed interception lines, undeploy,
 * and then check by correlation id which locations were shipped, how they were grouped into
 * batches and whether the stop marker closed them. Others drive the config, the source interceptor
 * or the Kryo protocol directly.
 */
package com.garletia.sentinel.recording.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.sentinel.recording.commons.RecordingSystemProperties;
import com.garletia.sentinel.recording.commons.wrappers.Container;
import com.garletia.sentinel.recording.server.internal.KryoObjectSerializer;
import com.garletia.sentinel.recording.server.serviceprotection.SentinelServiceProtection;
import com.sun.net.httpserver.HttpServer;

import example.MuleRuntimeStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType;
import org.mule.runtime.api.interception.InterceptionEvent;
import org.mule.runtime.api.serialization.SerializationProtocol;
import org.mule.runtime.core.api.lifecycle.StartException;
import org.mule.runtime.http.api.HttpService;
import stubs.mule.http.JdkHttpService;
import stubs.storage.StorageServer;
import stubs.storage.StorageServer.Batch;

/**
 * Runs the plug-in as the runtime joins it, against the storage stand-in on 127.0.0.1.
 */
class RecordingPluginTest {
  /**
   * The stop marker's entry, written in the "location,identifier" form that batch locations use,
   * as in "f/processors/0,core:logger".
   */
  private static final String STOPPED = "RecordingServer.stop,recordingserver";

  /**
   * A copy-on-write list, because the storage server adds batches on its own thread while the test
   * reads them.
   */
  private final List<Batch> batches = new CopyOnWriteArrayList<>();
  /**
   * JUnit creates a new test instance for each method, so every test gets a fresh runtime whose
   * context has not yet been refreshed.
   */
  private final MuleRuntimeStandIn runtime = new MuleRuntimeStandIn();
  private HttpServer storage;

  @BeforeEach
  void startStorage() throws Exception {
    // Port 0 lets the system choose a free port, which is read back into the PORT property below.
    storage = StorageServer.start(0, batches::add);
    System.setProperty(RecordingSystemProperties.ENABLE.toString(), "true");
    System.setProperty(RecordingSystemProperties.HOST.toString(), "127.0.0.1");
    System.setProperty(RecordingSystemProperties.PORT.toString(), Integer.toString(storage.getAddress().getPort()));
  }

  @AfterEach
  void stopStorage() {
    storage.stop(0);
    // Every property is cleared, including any that a test set or removed itself.
    for (RecordingSystemProperties property : RecordingSystemProperties.values()) {
      System.clearProperty(property.toString());
    }
  }

  /** Deploys, feeds the lines and undeploys, which ships what is still open. */
  private void run(List<String> lines) throws Exception {
    run(lines, new JdkHttpService());
  }

  private void run(List<String> lines, HttpService httpService) throws Exception {
    runtime.deploy(new RecordingPlugin(), httpService);
    lines.forEach(runtime::intercept);
    runtime.undeploy();
  }

  /**
   * Returns one location list per batch, in the order the batches arrived.
   */
  private List<List<String>> locationsOf(String correlationId) {
    return batches.stream().filter(batch -> batch.correlationId().equals(correlationId))
        .map(Batch::locations).toList();
  }

  @Test
  void switchRegistersTheServicesOnlyWhenEnabled() throws Exception {
    RecordingPlugin plugin = new RecordingPlugin();
    assertFalse(plugin.isDisabledOnEnvironment());
    runtime.deploy(plugin, new JdkHttpService());
    // The registration order is expected to be exact, with the Kryo serializer registered last.
    assertEquals(List.of(RecordingPlugin.RECORDING_CONFIG, RecordingPlugin.RECORDING_SERVICE_PROTECTION,
        RecordingPlugin.RECORDING_SERVER, RecordingPlugin.RECORDING_INTERCEPTOR,
        RecordingPlugin.RECORDING_SOURCE_INTERCEPTOR, "kryo.serializer"), new ArrayList<>(runtime.registered()));
    assertTrue(((Recorder) runtime.service(RecordingPlugin.RECORDING_SERVER)).isRunning());

    // The same plug-in instance is expected to re-read the property, so both "yes" and an unset
    // property count as disabled, and nothing is then registered.
    for (String value : new String[] {"yes", null}) {
      if (value == null) {
        System.clearProperty(RecordingSystemProperties.ENABLE.toString());
      } else {
        System.setProperty(RecordingSystemProperties.ENABLE.toString(), value);
      }
      MuleRuntimeStandIn disabled = new MuleRuntimeStandIn();
      assertTrue(plugin.isDisabledOnEnvironment());
      plugin.getDeploymentListener().onArtifactCreated("app", disabled);
      assertTrue(disabled.registered().isEmpty());
    }
  }

  @Test
  void missingHostOrPortNamesTheProperty() {
    // Each property is removed in turn and restored afterwards. Its name is expected at the end of
    // the NullPointerException message, after "set ".
    for (RecordingSystemProperties missing : List.of(RecordingSystemProperties.HOST, RecordingSystemProperties.PORT)) {
      String value = System.getProperty(missing.toString());
      System.clearProperty(missing.toString());
      Exception failure = assertThrows(NullPointerException.class, SentinelRecordingConfig::new);
      assertTrue(failure.getMessage().endsWith("set " + missing), failure.getMessage());
      System.setProperty(missing.toString(), value);
    }
  }

  @Test
  void flowRunIsRecordedFromStartToEnd() throws Exception {
    // Each recording is expected to hold one more entry than there are lines, because its first
    // location appears twice. Here three lines give four entries, and the source line ends the
    // recording.
    run(List.of("a OPERATION f/processors/0 core:logger", "a OPERATION f/processors/1 http:request",
        "a SOURCE f/source http:listener"));
    assertEquals(List.of(List.of("f/processors/0,core:logger", "f/processors/0,core:logger",
        "f/processors/1,http:request", "f/source,http:listener")), locationsOf("a"));
    // The event stored with the source entry at index 3 is Event.resolve's snapshot, taken after
    // three lines.
    assertEquals(Map.of("correlationId", "a", "components", 3), batches.get(0).events().get(3));
  }

  @Test
  void flowsRoutesAndSourcesEndARecordingAndTheRestAreData() throws Exception {
    List<String> lines = new ArrayList<>();
    // Each type serves as its own correlation id, giving one recording per type. FLOW, ROUTE and
    // SOURCE end their recording, while OPERATION and UNKNOWN stay open until undeploy ships them
    // with the stop marker.
    for (ComponentType type : ComponentType.values()) {
      lines.add(type + " " + type + " loc ns:name");
    }
    run(lines);
    for (ComponentType type : ComponentType.values()) {
      boolean ends = type == ComponentType.FLOW || type == ComponentType.ROUTE || type == ComponentType.SOURCE;
      List<String> expected = ends ? List.of("loc,ns:name", "loc,ns:name") : List.of("loc,ns:name", "loc,ns:name", STOPPED);
      assertEquals(List.of(expected), locationsOf(type.toString()), type.toString());
    }
  }

  @Test
  void endCarriesTheThrownError() {
    List<Container> sent = new ArrayList<>();
    // Overriding send captures containers instead of shipping them. This needs the test to sit in
    // Recorder's package.
    Recorder recorder = new Recorder() {
      @Override
      void send(Container container) {
        sent.add(container);
      }
    };
    Container source = Container.error("e");
    RuntimeException error = new RuntimeException("declined");
    RecordingSourceInterceptorFactory.RecordingSourceInterceptor interceptor =
        new RecordingSourceInterceptorFactory.RecordingSourceInterceptor(recorder);
    // The first call, with an error, is expected to send an END container holding that same
    // exception object. The second call, without one, sends a null error.
    interceptor.afterCallback(source.getLocation(), source.getEvent(), Optional.of(error));
    interceptor.afterCallback(source.getLocation(), source.getEvent(), Optional.empty());
    assertEquals(Container.Type.END, sent.get(0).type());
    assertSame(error, sent.get(0).getError());
    assertNull(sent.get(1).getError());
  }

  @Test
  void recordingShipsInBatchesOfTenAndTheRestAtEnd() throws Exception {
    List<String> lines = new ArrayList<>();
    // Twelve operations plus one source make 13 lines and 14 entries, which are shipped as batches
    // of 10 and 4. The source is the last entry, at index 3 of the second batch.
    for (int i = 0; i < 12; i++) {
      lines.add("long OPERATION f/processors/" + i + " core:logger");
    }
    lines.add("long SOURCE f/source http:listener");
    run(lines);
    assertEquals(List.of(10, 4), locationsOf("long").stream().map(List::size).toList());
    assertEquals("f/source,http:listener", locationsOf("long").get(1).get(3));
  }

  @Test
  void stopShipsOpenRecordingsWithTheStoppedMarkerAndDropsLaterContainers() throws Exception {
    // Nine lines for "full" make ten entries, one whole batch, while "open" holds only two entries
    // when undeploy stops the server.
    List<String> lines = new ArrayList<>(List.of("open OPERATION f/processors/0 core:logger"));
    for (int i = 0; i < 9; i++) {
      lines.add("full OPERATION g/processors/" + i + " core:logger");
    }
    AtomicBoolean clientStopped = new AtomicBoolean();
    // The lambda's getClientFactory returns a factory that builds a client whose stop() sets the
    // flag.
    run(lines, () -> configuration -> new JdkHttpService.JdkHttpClient() {
      @Override
      public void stop() {
        clientStopped.set(true);
      }
    });
    assertTrue(clientStopped.get());
    Batch open = batches.stream().filter(batch -> batch.correlationId().equals("open")).findFirst().orElseThrow();
    assertEquals(List.of("f/processors/0,core:logger", "f/processors/0,core:logger", STOPPED), open.locations());
    // The stop marker's entry carries a null event.
    assertNull(open.events().get(2));
    Batch stoppedOnly = batches.stream().filter(batch -> batch.locations().equals(List.of(STOPPED)))
        .findFirst().orElseThrow();
    assertEquals("stopping-server-id", ((InterceptionEvent) stoppedOnly.events().get(0)).getCorrelationId());

    // After undeploy the context still holds its beans, so intercept runs, but nothing more is
    // shipped and no sinks are left.
    int shipped = batches.size();
    runtime.intercept("late OPERATION f/processors/0 core:logger");
    assertEquals(shipped, batches.size());
    assertEquals(0, ((SentinelRecordingConfig) runtime.service(RecordingPlugin.RECORDING_CONFIG)).getSinks().size());
  }

  @Test
  void recorderStartedAgainAfterStopStillShips() throws Exception {
    runtime.deploy(new RecordingPlugin(), new JdkHttpService());
    Recorder recorder = (Recorder) runtime.service(RecordingPlugin.RECORDING_SERVER);
    // The recorder is stopped and started by hand before any line. The later undeploy is still
    // expected to ship with the marker.
    recorder.stop();
    recorder.start();
    runtime.intercept("again OPERATION f/processors/0 core:logger");
    runtime.undeploy();
    assertEquals(List.of(List.of("f/processors/0,core:logger", "f/processors/0,core:logger", STOPPED)), locationsOf("again"));
  }

  @Test
  void clientThatFailsToStartGivesStartException() {
    // The client's start() throws, and deploy is expected to wrap that exception as the cause of a
    // StartException.
    HttpService failing = () -> configuration -> new JdkHttpService.JdkHttpClient() {
      @Override
      public void start() {
        throw new IllegalStateException("refused");
      }
    };
    StartException failure = assertThrows(StartException.class, () -> runtime.deploy(new RecordingPlugin(), failing));
    assertEquals("refused", failure.getCause().getMessage());
  }

  @Test
  void disabledCorrelationIdIsDropped() throws Exception {
    runtime.deploy(new RecordingPlugin(), new JdkHttpService());
    ((SentinelServiceProtection) runtime.service(RecordingPlugin.RECORDING_SERVICE_PROTECTION)).disableRecording("off");
    runtime.intercept("off OPERATION f/processors/0 core:logger");
    runtime.intercept("on OPERATION f/processors/0 core:logger");
    runtime.undeploy();
    assertEquals(List.of("on"), batches.stream().map(Batch::correlationId).toList());
  }

  @Test
  void evictedRecordingIsStillShipped() throws Exception {
    List<String> lines = new ArrayList<>();
    // The range 0 to 500 inclusive gives 501 distinct ids and one batch each. At least one batch
    // without the marker shows a recording shipped before stop.
    for (int i = 0; i <= 500; i++) {
      lines.add("id-" + i + " OPERATION f/processors/0 core:logger");
    }
    run(lines);
    assertEquals(501, batches.size());
    assertTrue(batches.stream().anyMatch(batch -> !batch.locations().contains(STOPPED)));
  }

  @Test
  void markersEndARecordingAndRoundTripThroughKryo() {
    assertSame(Container.stopped(), Container.STOPPED);
    assertTrue(Container.stopped().type().isEndType());
    Container error = Container.error("failed-id");
    assertEquals(Container.Type.ERROR, error.type());

    // The error marker's event is expected to survive a round trip through the Kryo protocol,
    // keeping its id, its stop location and its UNKNOWN type, with no class registration needed.
    SerializationProtocol protocol = new KryoObjectSerializer().getInternalProtocol();
    InterceptionEvent read = protocol.deserialize(protocol.serialize(error.getEvent()));
    assertEquals("failed-id", read.getCorrelationId());
    assertEquals("RecordingServer.stop", read.getContext().getOriginatingLocation().getLocation());
    assertEquals(ComponentType.UNKNOWN, read.getContext().getOriginatingLocation().getComponentIdentifier().getType());
  }
}
