// Stand-in for the Mule 4 runtime API, written from this project's callers: only what they use.
package org.mule.runtime.api.i18n;

public class I18nMessage {
  private final String message;

  public I18nMessage(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
