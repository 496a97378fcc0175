// Stand-in for the Mule 4 runtime API, written from this project's callers: only what they use.
package org.mule.runtime.api.interception;

import java.util.Optional;

import org.mule.runtime.api.component.location.ComponentLocation;

public interface SourceInterceptor {
  void afterCallback(ComponentLocation location, InterceptionEvent event, Optional<Throwable> thrown);
}
