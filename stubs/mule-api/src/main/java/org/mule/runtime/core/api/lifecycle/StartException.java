// Stand-in for the Mule 4 runtime API, written from this project's callers: only what they use.
package org.mule.runtime.core.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;

public class StartException extends MuleException {
  private final transient Object component;

  public StartException(I18nMessage message, Throwable cause, Object component) {
    super(message, cause);
    this.component = component;
  }

  public Object getComponent() {
    return component;
  }
}
