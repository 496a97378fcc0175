package com.garletia.sentinel.recording.server;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.validation.constraints.NotNull;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.interception.ProcessorInterceptorFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides each {@link RecordingInterceptor} with a
 * reference to the {@link Recorder} for recording
 * events.
 * <p>
 *
 */
@Singleton
public class RecordingInterceptorFactory implements
    ProcessorInterceptorFactory {

  private static final transient Logger LOGGER = LoggerFactory.getLogger(RecordingInterceptorFactory.class);

  /**
   * Gets injected with the single {@link Recorder} instance.
   */
  @NotNull
  @Inject
  @Named(RecordingPlugin.RECORDING_SERVER)
  private Recorder recorder;


  /**
   * Tells whether the component at the given location is intercepted;
   * flows, routes and sources are not.
   */
  @Override
  public boolean intercept(ComponentLocation location) {
    // These three cases must stay the same as in RecordingSourceInterceptorFactory.intercept,
    // which accepts exactly these types, so each component is handled by one factory only.
    switch (location.getComponentIdentifier().getType()) {
      case FLOW:
      case ROUTE:
      case SOURCE:
        break;
      default:
        LOGGER.debug(String.format("Intercept %s", location.getLocation()));
        return true;
    }

    return false;
  }


  /**
   * Retrieves the interceptor associated to
   * the given component.
   *
   * @return The interceptor.
   */
  @Override
  public RecordingInterceptor get() {
    // Creates a new interceptor on every call, but all of them feed the same injected Recorder.
    return new RecordingInterceptor(this.recorder);
  }

}
