package com.garletia.sentinel.recording.server;

import com.garletia.sentinel.recording.commons.wrappers.Container;

import java.util.HashMap;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;
import javax.validation.constraints.NotNull;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.interception.InterceptionEvent;
import org.mule.runtime.api.interception.SourceInterceptor;
import org.mule.runtime.api.interception.SourceInterceptorFactory;

/**
 * Provides each {@link RecordingSourceInterceptor} with a
 * reference to the {@link Recorder} for finalizing the event.
 * <p>
 *
 */
public class RecordingSourceInterceptorFactory implements
    SourceInterceptorFactory {

  /**
   * Gets injected with the single {@link Recorder} instance.
   */
  @NotNull
  @Inject
  @Named(RecordingPlugin.RECORDING_SERVER)
  private Recorder recorder;


  /**
   * Retrieves the interceptor associated to
   * the given component.
   *
   * @return The interceptor.
   */
  @Override
  public SourceInterceptor get() {
    return new RecordingSourceInterceptor(this.recorder);
  }


  @Override
  public boolean intercept(ComponentLocation location) {
    // Accepts exactly the types that RecordingInterceptorFactory rejects, so flows, routes and
    // sources are reported here and not as DATA.
    switch (location.getComponentIdentifier().getType()) {
      case FLOW:
      case ROUTE:
      case SOURCE:
        return true;
      default:
        return false;
    }
  }


  /**
   * Created once per intercepted source, flow or route. It reports the end of each event to the
   * shared Recorder.
   */
  public static class RecordingSourceInterceptor implements SourceInterceptor {

    private final Recorder server;

    public RecordingSourceInterceptor(Recorder server) {
      this.server = server;
    }


    @Override
    public void afterCallback(ComponentLocation location, InterceptionEvent event, Optional<Throwable> thrown) {
      // Runs after the source callback, whether it succeeded or failed. Sends END with an empty
      // parameter map and the thrown error, or null if nothing was thrown.
      server.send(new Container(Container.Type.END, location, event, new HashMap<>(), thrown.orElse(null)));
    }
  }
}
