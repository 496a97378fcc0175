// Stand-in for the Mule 4 runtime's HTTP service: its clients really send each request through the JDK's HTTP client.
package stubs.mule.http;

import java.io.IOException;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;

import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientFactory;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;

/**
 * Hands out clients that send each request through a JDK HttpClient created on start and dropped
 * on stop, blocking until the response arrives and discarding its body.
 */
public class JdkHttpService implements HttpService {

  @Override
  public HttpClientFactory getClientFactory() {
    // The configuration argument is ignored, so every client gets JDK defaults.
    return configuration -> new JdkHttpClient();
  }

  public static class JdkHttpClient implements HttpClient {
    private volatile java.net.http.HttpClient client;

    @Override
    public void start() {
      client = java.net.http.HttpClient.newHttpClient();
    }

    @Override
    public void stop() {
      client = null;
    }

    @Override
    public void send(HttpRequest request) throws IOException {
      if (client == null) {
        throw new IllegalStateException("The HTTP client is not started");
      }
      byte[] body = request.getEntity().getContent().readAllBytes();
      java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(request.getUri())
          .method(request.getMethod().name(), BodyPublishers.ofByteArray(body));
      // The JDK sets Content-Length from the body itself and refuses it as a header.
      request.getHeaders().forEach((name, value) -> {
        if (!name.equalsIgnoreCase("Content-Length")) {
          builder.header(name, value);
        }
      });
      try {
        client.send(builder.build(), BodyHandlers.discarding());
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IOException(e);
      }
    }
  }
}
