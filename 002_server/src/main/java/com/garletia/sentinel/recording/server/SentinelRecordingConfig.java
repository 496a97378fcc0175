package com.garletia.sentinel.recording.server;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.garletia.sentinel.recording.commons.RecordingSystemProperties;
import com.garletia.sentinel.recording.commons.wrappers.Container;
import com.garletia.sentinel.recording.server.exceptions.InitializationException;
import com.garletia.sentinel.recording.server.internal.Sink;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Named;
import javax.validation.constraints.NotNull;

import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.api.serialization.SerializationProtocol;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;

/**
 * <p>A class of necessary elements for further configuration of services in the Sentinel recording HTTP client.</p>
 * <p>The main use case is for wrapping components provided by the Mule runtime to influence their creation, if needed.</p>
 * <p>We don't source the different parts from system properties directly on an ad-hoc basis because we want really well-crafted
 * test capabilities, and this will allow us to isolate the creation in one (easier to test) unit.</p>
 */
public class SentinelRecordingConfig {

    private final String hostName;
    private final Integer serverPort;
    private final Cache<String, Sink<Container>> sinks;
    private final Supplier<ExecutorService> executorService;
    private Cache<String, String> disabledCache;

    /**
     * Our own, ad-hoc serializer
     */
    @NotNull
    @Inject
    @Named("kryo.serializer")
    private ObjectSerializer objectSerializer;

    /**
     * The clients factory.
     */
    @NotNull
    @Inject
    private HttpService httpService;

    /**
     * Host and port come from system properties. Integer.getInteger returns null when the port is
     * unset or not an integer, so a missing or bad value fails construction in the checked
     * constructor.
     */
    public SentinelRecordingConfig() {
        this(
                System.getProperty(RecordingSystemProperties.HOST.toString()),
                Integer.getInteger(RecordingSystemProperties.PORT.toString()),
                CacheBuilder.newBuilder()
                        .recordStats()
                        .concurrencyLevel(4)
                        .maximumSize(500)
                        .removalListener(getSinkRemovalListener())
                        .build(),
                CacheBuilder.newBuilder()
                        .recordStats()
                        .concurrencyLevel(4)
                        .maximumSize(1000)
                        .expireAfterAccess(Duration.ofMinutes(30))
                        .build()
        );
    }

    /**
     * Package-private so tests can supply their own host, port and caches.
     */
    SentinelRecordingConfig(
            @NotNull String hostName,
            @NotNull Integer serverPort,
            @NotNull Cache<String, Sink<Container>> sinks,
            Cache<String, String> disabledCache
    ) {
        Objects.requireNonNull(hostName, "HostName must not be null: set " + RecordingSystemProperties.HOST);
        Objects.requireNonNull(serverPort, "Server port must not be null: set " + RecordingSystemProperties.PORT);
        Objects.requireNonNull(sinks, "Internal error - check your plumbing!");
        Objects.requireNonNull(disabledCache, "Internal error - 'disabled' cache not wired!");

        this.hostName = hostName;
        this.serverPort = serverPort;
        this.sinks = sinks;
        this.disabledCache = disabledCache;
        // Each getExecutor call creates a new single-thread executor, because Recorder shuts its
        // executor down on stop. One thread sends all batches, in order.
        this.executorService = Executors::newSingleThreadExecutor;
    }

    // -- Accessors -----------------------------------------------------------

    /**
     * Create a http client.
     *
     * @param name      the name for the client
     */
    HttpClient getHttpClient(String name) {
        HttpClientConfiguration config = new HttpClientConfiguration
                .Builder()
                .setName(name)
                .build();
        // Creates a new client on every call. Recorder calls this once per initialise.
        return httpService.getClientFactory().create(config);
    }

    /**
     * Create an URI for the Sentinel service.
     */
    URI makeUri() {
        try {
            return new URI("http://" + hostName + ":" + serverPort + "/api/eventlist");
        } catch (URISyntaxException e) {
            throw new InitializationException(e);
        }
    }

    /**
     * Accessor to the internal guava cache
     * @return the cache
     */
    Cache<String, Sink<Container>> getSinks() {
        return sinks;
    }

    /**
     * Our own serialization protocol, to use with our classes
     * @return the serialization protocol
     */
    SerializationProtocol getSerializer() {
        return objectSerializer.getInternalProtocol();
    }

    /**
     * Accessor for an executor for the sender. Every call returns a new executor.
     * @return  the executor
     */
    public ExecutorService getExecutor() {
        return executorService.get();
    }

    public Cache<String, String> getDisabledCache() {
        return disabledCache;
    }

    // Completes sinks that leave the cache other than by explicit invalidation
    private static RemovalListener<String, Sink<Container>> getSinkRemovalListener() {
        return notification -> {
            // Explicit removal is skipped because Recorder completes those sinks itself. Eviction
            // by size, expiry, collection or replacement completes the sink here, so its publisher
            // still finishes.
            switch (notification.getCause()) {
                case EXPLICIT:
                    break;
                default:
                    notification.getValue().complete();
                    break;
            }
        };
    }

    /**
     * Used in the publisher.
     * @return 10
     */
    public int getEventBufferSize() {
        return 10;
    }

}
