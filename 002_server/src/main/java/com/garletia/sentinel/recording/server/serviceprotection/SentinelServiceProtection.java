/*
 * Tracks correlation ids whose recording is turned off and answers whether data for an id should
 * still be sent.
 */
package com.garletia.sentinel.recording.server.serviceprotection;

public interface SentinelServiceProtection {
  boolean shouldSend(String correlationId);

  void disableRecording(String correlationId);
}
