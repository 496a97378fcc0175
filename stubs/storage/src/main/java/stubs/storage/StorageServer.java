// Stand-in for the Sentinel storage server: takes POST /api/eventlist on 127.0.0.1, decodes each batch and prints it.
package stubs.storage;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.garletia.sentinel.recording.server.internal.KryoObjectSerializer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class StorageServer {

  /**
   * One posted batch: its correlation id, a "location,identifier" string per container and the
   * resolved events.
   */
  public record Batch(String correlationId, List<String> locations, List<Object> events) {
  }

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), System.out::println);
  }

  public static HttpServer start(int port, Consumer<Batch> batches) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/api/eventlist", exchange -> {
      int status = 405;
      if (exchange.getRequestURI().getPath().equals("/api/eventlist")
          && exchange.getRequestMethod().equals("POST")) {
        batches.accept(decode(exchange.getRequestBody().readAllBytes()));
        status = 200;
      }
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
    return server;
  }

  /**
   * Reads the body as SenderImpl writes it: the class of its EventListWrapper, then the wrapper's
   * own fields, the events being bytes of the project's serializer.
   */
  static Batch decode(byte[] body) {
    Kryo kryo = new Kryo();
    kryo.setRegistrationRequired(false);
    Input input = new Input(body);
    kryo.readClass(input);
    String correlationId = input.readString();
    List<String> locations = new ArrayList<>();
    for (int i = input.readVarInt(true); i > 0; i--) {
      locations.add(input.readString());
    }
    byte[] events = input.readBytes(input.readVarInt(true));
    return new Batch(correlationId, locations, new KryoObjectSerializer().deserialize(events));
  }
}
