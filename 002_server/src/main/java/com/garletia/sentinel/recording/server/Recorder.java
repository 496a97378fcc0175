package com.garletia.sentinel.recording.server;

import com.google.common.cache.Cache;
import com.garletia.sentinel.recording.commons.wrappers.Container;
import com.garletia.sentinel.recording.server.internal.PublisherImpl;
import com.garletia.sentinel.recording.server.internal.SenderImpl;
import com.garletia.sentinel.recording.server.internal.Sink;
import com.garletia.sentinel.recording.server.serviceprotection.SentinelServiceProtection;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.validation.constraints.NotNull;

import org.mule.runtime.api.i18n.I18nMessage;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.core.api.lifecycle.StartException;
import org.mule.runtime.http.api.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;

/**
 * Lifecycle component holding one sink per correlation id. initialise, start, stop and dispose
 * each check state first, so calling any of them twice does no harm.
 */
class Recorder implements Lifecycle {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(Recorder.class);

    /**
     * The name of of the client is passed along to the {@link HttpService} to create the
     * HTTP client. It's useful when debugging HTTP calls made by the plugin (for instance,
     * inside the Mule logs), as it distinguishes these from calls made by other HTTP clients.
     */
    static final String STORAGE_CLIENT = "Recording Storage Client";

    @NotNull
    @Inject
    @Named(RecordingPlugin.RECORDING_CONFIG)
    private SentinelRecordingConfig config;

    @NotNull
    @Inject
    @Named(RecordingPlugin.RECORDING_SERVICE_PROTECTION)
    private SentinelServiceProtection serviceProtection;


    /**
     * The heart of the recording plugin. This is where recorded events are stored until
     * they are shipped to the Sentinel server in batches.
     *
     * <p>The top-level cache will contain one sink per ongoing Mule event. Since sinks on Mule events
     * must be completed when the event has finished processing, they are completed and removed once that happens.
     */
    private Cache<String, Sink<Container>> sinks;

    /**
     * The HTTP client used to send HTTP requests to the sentinel server.
     */
    private HttpClient client;


    /**
     * Whether this service is running or not.
     */
    private volatile boolean running;


    private PublisherImpl<Container> publisher;

    private ExecutorService executor;

    /**
     * Initialize this Lifecycle component.
     *
     * @throws InitializationException If there is a general problem during initialization
     */
    @Override
    public void initialise() {
        // The client is null until the first initialise and again after dispose, so this runs once
        // per initialise/dispose cycle and a disposed recorder can be initialised again.
        if (client == null) {
            sinks = config.getSinks();
            client = config.getHttpClient(STORAGE_CLIENT);
            executor = config.getExecutor();
            publisher = new PublisherImpl<>(new SenderImpl(config.getSerializer(), config.makeUri(), client, executor),
                    config.getEventBufferSize());
            LOGGER.info("Initialised");
        }
    }

    @Override
    public void start() throws StartException {
        // Does nothing unless initialise has run and the recorder is not already running.
        if (!isRunning() && client != null) {
            try {
                // stop shut the sender's executor down, so a restart needs a new one and a sender on it
                if (executor.isShutdown()) {
                    executor = config.getExecutor();
                    publisher = new PublisherImpl<>(new SenderImpl(config.getSerializer(), config.makeUri(), client, executor),
                            config.getEventBufferSize());
                }
                client.start();
                setRunning(true);
                LOGGER.info("Started");
            } catch (Exception cause) {
                stop();
                String message = "There was a problem while starting the Sentinel recorder";
                I18nMessage exceptionMessage = I18nMessageFactory.createStaticMessage(message);
                LOGGER.error(message, cause);
                throw new StartException(exceptionMessage, cause, this);
            }
        }
    }

    @Override
    public void stop() {
        // Clearing the flag first makes later send calls drop their containers, so no new items
        // reach sinks that are being completed below.
        if (isRunning()) {
            setRunning(false);

            // Send a STOP message to and complete all sinks
            sinks.asMap().forEach(
                    (id, sink) -> {
                        // The STOP container must go in before complete, because a completed sink
                        // accepts no further items.
                        sink.next(Container.stopped()); // signal that recording stopped
                        sink.complete(); // will cause the publisher to finish
                    }
            );

            // Shut down only after every sink is completed, so the sender can still ship the final
            // batches. Waits at most 60 seconds.
            executor.shutdown();
            try {
                executor.awaitTermination(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOGGER.info("Didn't wait full time for shutdown of sender's executor");
                executor.shutdownNow();  // don't wait forever
                // Restores the interrupt flag that awaitTermination cleared, so callers higher up
                // still see the interruption.
                Thread.currentThread().interrupt();
            }

            // This is an explicit invalidation, so the cache's removal listener skips these sinks
            // and they are not completed a second time.
            sinks.invalidateAll();

            LOGGER.info("Stopped");
        }
    }

    @Override
    public void dispose() {
        // Only disposes a stopped recorder. Nulling the client is what lets a later initialise
        // build a new one.
        if (!isRunning() && client != null) {
            client.stop();
            client = null;
            LOGGER.info("Disposed");
        }
    }


    /**
     * Checks whether this service is running or not.
     * @return True if the service is running, false otherwise
     */
    boolean isRunning() {
        return running;
    }

    /**
     * Called by {@link #start()} and {@link #stop()} to set whether the service is running or not.
     * @param running Whether the service is running or not
     */
    private void setRunning(boolean running) {
        this.running = running;
    }


    /**
     * Send a {@link Container} object to the Sentinel server.
     * @param object The container to send
     */
    void send(Container object) {
        // A container is dropped when recording is not running or service protection refuses its
        // correlation id.
        if (isRunning() && serviceProtection.shouldSend(object.getCorrelationId())) {
            // Must be checked before getSink, because getSink inserts the sink and the id would
            // then never look new.
            boolean isNew = isNewRequest(object.getCorrelationId());
            Sink<Container> sink = getSink(object.getCorrelationId());
            // The first container for a correlation id is preceded by a synthetic START that
            // reuses its location, event and parameters, with no throwable.
            if (isNew) {
                // Synthesize a start event
                sink.next(
                        new Container(Container.Type.START, object.getOriginalLocation(), object.getEvent(),
                                object.getParameters(), null));
            }
            sink.next(object);
            // Completes the sink and removes it explicitly. The removal listener ignores explicit
            // removal, so the sink is completed only once.
            if (object.type().isEndType()) {
                sink.complete();
                sinks.invalidate(object.getCorrelationId());
            }
        } // otherwise ignore because recording is not running or disabled for the flow
    }

    /**
     * Given a correlation id, return a sink to the buffer.
     *
     * The Mule correlation id identifies a request as it is being processed.
     *
     * If the correlation id is seen for the first time, a sink is stored
     * in a Guava cache. If the correlation id is found in the Guava cache,
     * the sink is returned directly.
     *
     * @param correlationId  the Mule correlation id
     * @return  a sink for the buffer
     */
    private Sink<Container> getSink(String correlationId) {
        try {
            // The loader runs only when the id is absent. If it fails, recording is disabled for
            // that correlation id and the error is rethrown as an unchecked exception.
            return sinks.get(correlationId, () -> publisher.getSink());
        } catch (ExecutionException e) {
            serviceProtection.disableRecording(correlationId);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks whether a request has been seen before.
     * @param correlationId  the Mule correlation id
     * @return  True if the correlation id has not been seen before, false otherwise
     */
    private boolean isNewRequest(String correlationId) {
        return sinks.getIfPresent(correlationId) == null;
    }

    /**
     * Bundles a sink with its disposable.
     */
    static class Endpoint {
        final Sink<Container> sink;
        final Disposable disposable;

        Endpoint(Sink<Container> sink, Disposable disposable) {
            this.sink = sink;
            this.disposable = disposable;
        }
    }

}
