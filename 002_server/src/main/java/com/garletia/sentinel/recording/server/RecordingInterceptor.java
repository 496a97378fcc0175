package com.garletia.sentinel.recording.server;

import com.garletia.sentinel.recording.commons.wrappers.Container;

import java.util.Map;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.interception.InterceptionEvent;
import org.mule.runtime.api.interception.ProcessorInterceptor;
import org.mule.runtime.api.interception.ProcessorParameterValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the bridge between the pub/sub mechanism and the
 * underlying Mule runtime.
 * <p>
 * Instances of this class will be created through the
 * {@link RecordingInterceptorFactory}.
 * <p>
 * Do I really have to say not to confuse this class with
 * the {@link RecordingSourceInterceptorFactory}? Probably...
 */
public class RecordingInterceptor implements ProcessorInterceptor {

  /**
   * Logs under the ProcessorInterceptor category, not under this class.
   */
  private final static transient Logger LOGGER = LoggerFactory.getLogger(ProcessorInterceptor.class);

  private final Recorder recordingService;

  /**
   * Creates an instance with a mandatory reference to the {@link Recorder}
   * associated with this interceptor. Recordings will feed to that
   * given instance.
   *
   * @param server
   *          The reference to the recording service.
   */
  RecordingInterceptor(@NotNull Recorder server) {
    this.recordingService = Objects.requireNonNull(server, "The recording service may not be null");
  }

  @Override
  public void before(ComponentLocation location, Map<String, ProcessorParameterValue> parameters,
                     InterceptionEvent event) {
    try {
      // Each intercepted processor becomes a DATA container. The Recorder adds the START before
      // the first one for a correlation id.
      this.recordingService.send(createContainer(location, event, parameters));
    } catch (Exception cause) {
      LOGGER.error("There was a problem processing the interception", cause);
      // Rethrown after logging, so a recording failure also fails the intercepted processor. Only
      // unchecked exceptions can arrive here.
      throw cause;
    }

  }


  private Container createContainer(ComponentLocation location, InterceptionEvent event,
                                    Map<String, ProcessorParameterValue> parameters) {
    // DATA containers never carry a throwable. Errors are reported only on the END container from
    // the source interceptor.
    return new Container(Container.Type.DATA, location, event, parameters, null);
  }


}
