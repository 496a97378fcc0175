// Stand-in for the Mule 4 runtime API, written from this project's callers: only what they use.
package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;

public abstract class MuleException extends Exception {
  protected MuleException(I18nMessage message, Throwable cause) {
    super(message.getMessage(), cause);
  }
}
