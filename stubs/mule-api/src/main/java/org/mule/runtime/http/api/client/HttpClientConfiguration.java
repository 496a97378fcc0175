// Stand-in for the Mule 4 runtime API, written from this project's callers: only what they use.
package org.mule.runtime.http.api.client;

public class HttpClientConfiguration {
  private final String name;

  private HttpClientConfiguration(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public static class Builder {
    private String name;

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public HttpClientConfiguration build() {
      return new HttpClientConfiguration(name);
    }
  }
}
