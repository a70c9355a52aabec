package com.syritra;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds events and posts them in batches to {@link SyriTraConfig#getEventsEndpoint()}: when
 * bufferSize events wait, every flushInterval seconds, and once more when the JVM exits.
 * Sending runs on threads of its own, never on the caller's.
 */
class EventBuffer {
    private static final Logger logger = LoggerFactory.getLogger(EventBuffer.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final SyriTraConfig config;
    private final List<Event> events = new ArrayList<>();
    private final HttpClient http = HttpClient.newHttpClient();
    private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "syritra-events");
        thread.setDaemon(true);
        return thread;
    });

    EventBuffer(SyriTraConfig config) {
        this.config = config;
        if (config.isEnabled()) {
            sender.scheduleAtFixedRate(this::flush, config.getFlushInterval(), config.getFlushInterval(), TimeUnit.SECONDS);
            Runtime.getRuntime().addShutdownHook(new Thread(this::flush, "syritra-events-exit"));
        }
    }

    /**
     * Buffer an event; when bufferSize events wait, they are sent on the buffer's own thread.
     * Does nothing when monitoring is disabled.
     */
    void addEvent(Event event) {
        if (!config.isEnabled()) {
            return;
        }
        boolean full;
        synchronized (events) {
            events.add(event);
            full = events.size() >= config.getBufferSize();
        }
        if (full) {
            sender.execute(this::flush);
        }
    }

    private void flush() {
        List<Event> batch;
        synchronized (events) {
            if (events.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(events);
            events.clear();
        }
        try {
            send(batch);
        } catch (Exception e) {
            logger.warn("Dropped {} SyriTra events: {}", batch.size(), e.toString());
        }
    }

    /** Posts the batch, trying again up to maxRetries more times after an I/O error or a non-2xx answer. */
    private void send(List<Event> batch) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(config.getEventsEndpoint()))
                .timeout(Duration.ofMillis(config.getTimeout()))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + config.getApiKey())
                .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(Map.of("events", batch))))
                .build();
        for (int attempt = 0; ; attempt++) {
            try {
                int status = http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
                if (status / 100 == 2) {
                    return;
                }
                throw new IOException("HTTP " + status);
            } catch (IOException e) {
                if (attempt >= config.getMaxRetries()) {
                    throw e;
                }
            }
        }
    }
}
