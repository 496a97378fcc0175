// Stand-in for the Mule 4 runtime API, written from this project's callers: only what they use.
package org.mule.runtime.http.api.domain.message.request;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.runtime.http.api.HttpConstants.Method;
import org.mule.runtime.http.api.domain.entity.HttpEntity;

/**
 * Builds an immutable request from the set fields; a repeated header name replaces its earlier
 * value here, unlike Mule's builder, which keeps both values.
 */
public class HttpRequestBuilder {
  private final Map<String, String> headers = new LinkedHashMap<>();
  private Method method;
  private URI uri;
  private HttpEntity entity;

  public HttpRequestBuilder method(Method method) {
    this.method = method;
    return this;
  }

  public HttpRequestBuilder uri(URI uri) {
    this.uri = uri;
    return this;
  }

  public HttpRequestBuilder addHeader(String name, String value) {
    headers.put(name, value);
    return this;
  }

  public HttpRequestBuilder entity(HttpEntity entity) {
    this.entity = entity;
    return this;
  }

  public HttpRequest build() {
    return new Built(method, uri, Map.copyOf(headers), entity);
  }

  private record Built(Method getMethod, URI getUri, Map<String, String> getHeaders, HttpEntity getEntity)
      implements HttpRequest {
  }
}
