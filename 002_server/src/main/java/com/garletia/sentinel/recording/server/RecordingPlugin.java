package com.garletia.sentinel.recording.server;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;
import com.garletia.mule.runtime.module.plugin.api.deployment.DeploymentListenerProvider;
import com.garletia.sentinel.recording.commons.RecordingSystemProperties;
import com.garletia.sentinel.recording.server.internal.KryoObjectSerializer;
import com.garletia.sentinel.recording.server.serviceprotection.ServiceProtectionImpl;

import java.io.File;

import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This is the plugin entry point -- i.e., the main class of this plugin.
 * </p>
 * <p>
 * This class only intent is to register all the elements of the plugin
 * </p>
 */
public class RecordingPlugin implements MulePlugin, DeploymentListener,
    DeploymentListenerProvider {

  /**
   * Default logger to be used.
   */
  private final static transient Logger LOGGER = LoggerFactory.getLogger(RecordingPlugin.class);

  /**
   * Name of the service the recording server is registered under.
   */
  static final String RECORDING_SERVER = "sentinel.recording.server";

  /**
   * Name of the service the interception factory is registered under.
   */
  static final String RECORDING_INTERCEPTOR = "sentinel.recording.interceptor";

  /**
   * Name of the service the source interception factory is registered under.
   */
  static final String RECORDING_SOURCE_INTERCEPTOR = "sentinel.recording.source.interceptor";

  /**
   * The service protection
   */
  static final String RECORDING_SERVICE_PROTECTION = "sentinel.recording.service.protection";

  /**
   * The configuration.
   */
  public static final String RECORDING_CONFIG = "sentinel.recording.config";


  @Override
  public void onArtifactCreated(String artifactName, CustomizationService customizationService) {
    if (isEnabledOnEnvironment()) {
      customizationService.registerCustomServiceClass(RECORDING_CONFIG, SentinelRecordingConfig.class);
      customizationService.registerCustomServiceClass(RECORDING_SERVICE_PROTECTION, ServiceProtectionImpl.class);
      customizationService.registerCustomServiceClass(RECORDING_SERVER, Recorder.class);
      customizationService.registerCustomServiceClass(RECORDING_INTERCEPTOR, RecordingInterceptorFactory.class);
      customizationService.registerCustomServiceClass(
          RECORDING_SOURCE_INTERCEPTOR,
          RecordingSourceInterceptorFactory.class);
      customizationService.registerCustomServiceClass("kryo.serializer", KryoObjectSerializer.class);
      LOGGER.info("Registered");
    }
  }

  /**
   * Determines whether the environment has disabled the sentinel recording features.
   * This is an exact opposite of {@link #isEnabledOnEnvironment()} and the plugin uses
   * this method to signal to Mule that the plugin should NOT be loaded.
   *
   * @return {@code true} if the plugin should NOT be loaded, {@code false} otherwise
   */
  @Override
  public boolean isDisabledOnEnvironment() {
    return !isEnabledOnEnvironment();
  }


  /**
   * Determines whether the environment has enabled the sentinel recording features.
   *
   * @return {@code true} if the environment has the corresponding flag on, {@code false} otherwise
   */
  boolean isEnabledOnEnvironment() {
    // Boolean.getBoolean is true only when the system property exists and equals "true", ignoring
    // case. An unset property or any other value disables the plugin.
    return Boolean.getBoolean(RecordingSystemProperties.ENABLE.toString());
  }


  @Override
  public DeploymentListener getDeploymentListener() {
    // The plugin is its own deployment listener, so onArtifactCreated runs for every artifact it
    // is told about.
    return this;
  }

  @Override
  public void setWorkingDirectory(File workingDirectory) {
    //no-op
  }

  @Override
  public void initialise() {
    // Only logs. stop and dispose log even when the plugin is disabled.
    if (isEnabledOnEnvironment()) {
      LOGGER.info("Initialised");
    }
  }

  @Override
  public void start() {
    if (isEnabledOnEnvironment()) {
      LOGGER.info("Started");
    }
  }


  @Override
  public void stop() {
    LOGGER.info("Stopped");
  }

  @Override
  public void dispose() {
    LOGGER.info("Disposed");
  }
}
