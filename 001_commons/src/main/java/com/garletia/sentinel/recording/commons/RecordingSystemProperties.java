/*
 * Names the system property key for each recording setting; toString returns that key rather than
 * the constant name.
 */
package com.garletia.sentinel.recording.commons;

public enum RecordingSystemProperties {
  ENABLE("sentinel.record.enable"), PORT("sentinel.storage.port"), HOST("sentinel.storage.host"), APP("sentinel.record.app");

  private final String name;

  RecordingSystemProperties(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
