// Stand-in for the Mule 4 runtime API, written from this project's callers: only what they use.
package org.mule.runtime.http.api.domain.message.request;

import java.net.URI;
import java.util.Map;

import org.mule.runtime.http.api.HttpConstants.Method;
import org.mule.runtime.http.api.domain.entity.HttpEntity;

public interface HttpRequest {
  Method getMethod();

  URI getUri();

  Map<String, String> getHeaders();

  HttpEntity getEntity();

  static HttpRequestBuilder builder() {
    return new HttpRequestBuilder();
  }
}
