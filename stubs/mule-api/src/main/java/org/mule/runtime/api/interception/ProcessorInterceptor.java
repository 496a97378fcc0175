// Stand-in for the Mule 4 runtime API, written from this project's callers: only what they use.
package org.mule.runtime.api.interception;

import java.util.Map;

import org.mule.runtime.api.component.location.ComponentLocation;

public interface ProcessorInterceptor {
  void before(ComponentLocation location, Map<String, ProcessorParameterValue> parameters, InterceptionEvent event);
}
