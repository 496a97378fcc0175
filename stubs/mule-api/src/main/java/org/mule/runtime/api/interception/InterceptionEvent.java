// Stand-in for the Mule 4 runtime API, written from this project's callers: only what they use.
package org.mule.runtime.api.interception;

import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.message.Error;
import org.mule.runtime.api.message.ItemSequenceInfo;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.Authentication;

/**
 * Declares its read methods itself instead of extending the Mule API's Event interface, as the
 * real one does.
 */
public interface InterceptionEvent {
  InterceptionEvent message(Message message);

  InterceptionEvent variables(Map<String, Object> variables);

  InterceptionEvent addVariable(String key, Object value, DataType mediaType);

  InterceptionEvent addVariable(String key, Object value);

  InterceptionEvent removeVariable(String key);

  Map<String, TypedValue<?>> getVariables();

  Message getMessage();

  Optional<Authentication> getAuthentication();

  Optional<Error> getError();

  String getCorrelationId();

  Optional<ItemSequenceInfo> getItemSequenceInfo();

  EventContext getContext();

  BindingContext asBindingContext();
}
