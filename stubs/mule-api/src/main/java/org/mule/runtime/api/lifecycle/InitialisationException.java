// Stand-in for the Mule 4 runtime API, written from this project's callers: only what they use.
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;

public class InitialisationException extends MuleException {
  public InitialisationException(I18nMessage message, Throwable cause) {
    super(message, cause);
  }
}
