// Stand-in for the Mule 4 runtime API, written from this project's callers: only what they use.
package org.mule.runtime.api.i18n;

public class I18nMessageFactory {
  public static I18nMessage createStaticMessage(String message) {
    return new I18nMessage(message);
  }
}
