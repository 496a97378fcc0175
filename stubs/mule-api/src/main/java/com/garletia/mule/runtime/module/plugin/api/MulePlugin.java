// Stand-in for the Mule 4 runtime API, written from this project's callers: only what they use.
package com.garletia.mule.runtime.module.plugin.api;

import java.io.File;

import org.mule.runtime.api.lifecycle.Lifecycle;

public interface MulePlugin extends Lifecycle {
  boolean isDisabledOnEnvironment();

  void setWorkingDirectory(File workingDirectory);
}
