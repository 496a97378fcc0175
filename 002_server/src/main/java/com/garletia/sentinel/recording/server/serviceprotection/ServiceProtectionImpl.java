/*
 * Keeps turned-off correlation ids in a cache taken from the injected recording config. initialise
 * must run before shouldSend or disableRecording, because the cache field is null until then. An
 * id counts as disabled only while the cache still holds it, and shouldSend is true for any id the
 * cache lacks.
 */
package com.garletia.sentinel.recording.server.serviceprotection;

import com.google.common.cache.Cache;
import com.garletia.sentinel.recording.server.RecordingPlugin;
import com.garletia.sentinel.recording.server.SentinelRecordingConfig;

import javax.inject.Inject;
import javax.inject.Named;
import javax.validation.constraints.NotNull;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Lifecycle;

public class ServiceProtectionImpl
    implements SentinelServiceProtection, Lifecycle {

  @NotNull
  @Inject
  @Named(RecordingPlugin.RECORDING_CONFIG)
  private SentinelRecordingConfig config;

  private Cache<String, String> disabled;

  @Override
  public boolean shouldSend(String correlationId) {
    return disabled.getIfPresent(correlationId) == null;
  }

  @Override
  public void disableRecording(String correlationId) {
    // The id is stored as both key and value; only its presence matters to shouldSend.
    disabled.put(correlationId, correlationId);
  }

  @Override
  public void dispose() {
    // Emptying the cache makes shouldSend return true for every id again.
    this.disabled.invalidateAll();
  }

  @Override
  public void initialise() throws InitialisationException {
    this.disabled = this.config.getDisabledCache();
  }

  @Override
  public void start() throws MuleException {

  }

  @Override
  public void stop() throws MuleException {

  }
}
