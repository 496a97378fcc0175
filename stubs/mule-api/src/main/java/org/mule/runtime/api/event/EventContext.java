// Stand-in for the Mule 4 runtime API, written from this project's callers: only what they use.
package org.mule.runtime.api.event;

import java.time.Instant;

import org.mule.runtime.api.component.location.ComponentLocation;

public interface EventContext {
  String getId();

  String getCorrelationId();

  Instant getReceivedTime();

  ComponentLocation getOriginatingLocation();
}
