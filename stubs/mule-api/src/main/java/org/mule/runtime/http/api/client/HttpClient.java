// Stand-in for the Mule 4 runtime API, written from this project's callers: only what they use.
package org.mule.runtime.http.api.client;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;

public interface HttpClient {
  void start();

  void stop();

  void send(HttpRequest request) throws IOException, TimeoutException;
}
