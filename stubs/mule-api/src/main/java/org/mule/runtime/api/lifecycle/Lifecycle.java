// Stand-in for the Mule 4 runtime API, written from this project's callers: only what they use.
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;

public interface Lifecycle {
  void initialise() throws InitialisationException;

  void start() throws MuleException;

  void stop() throws MuleException;

  void dispose();
}
