package com.syritra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.time.Instant;
import java.util.Map;

/**
 * One monitored call, as it is sent to the SyriTra events service.
 * Token counts may be null; errorType and errorMessage are set only when status is "error".
 * Its fields are written to JSON under their own names, with timestamp as an ISO-8601 instant.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Event {
    private final String provider;
    private final String model;
    private final Integer inputTokens;
    private final Integer outputTokens;
    private final long latencyMs;
    private final String status;
    private final String errorType;
    private final String errorMessage;
    private final String context;
    private final String userIdentifier;
    private final Map<String, Object> metadata;
    private final String timestamp;

    Event(String provider, String model, Integer inputTokens, Integer outputTokens, long latencyMs,
          String status, String errorType, String errorMessage, String context,
          String userIdentifier, Map<String, Object> metadata) {
        this.provider = provider;
        this.model = model;
        this.inputTokens = inputTokens;
        this.outputTokens = outputTokens;
        this.latencyMs = latencyMs;
        this.status = status;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
        this.context = context;
        this.userIdentifier = userIdentifier;
        this.metadata = metadata;
        this.timestamp = Instant.now().toString();
    }
}
