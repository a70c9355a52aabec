package com.syritra;

import com.theokanning.openai.service.OpenAiService;

import java.util.Map;

/**
 * Builds the events of one monitored client, which are added to its {@link EventBuffer}.
 */
public class MonitoredOpenAI {
    private static final String SUCCESS = "success";
    private static final String ERROR = "error";

    private final SyriTraConfig config;
    private final Map<String, Object> metadata;
    final EventBuffer buffer;

    private MonitoredOpenAI(SyriTraConfig config, Map<String, Object> metadata) {
        this.config = config;
        this.metadata = metadata;
        this.buffer = new EventBuffer(config);
    }

    /**
     * Create the monitor, with its own event buffer, of one wrapped client.
     *
     * @param metadata Metadata attached to every event, or null
     */
    public static MonitoredOpenAI createMonitor(OpenAiService client, SyriTraConfig config, Map<String, Object> metadata) {
        return new MonitoredOpenAI(config, metadata);
    }

    /** @return the context of the configuration, or null */
    public String getContext() {
        return config.getContext();
    }

    /** Create the event of a call that succeeded, with the config's user identifier and the metadata. */
    public Event createSuccessEvent(String provider, String model, Integer inputTokens, Integer outputTokens,
                                    long latencyMs, String context) {
        return new Event(provider, model, inputTokens, outputTokens, latencyMs, SUCCESS, null, null,
                context, config.getUserIdentifier(), metadata);
    }

    /** Create the event of a call that failed, with the exception's class name and message. */
    public Event createErrorEvent(String provider, String model, long latencyMs, Exception exception, String context) {
        return new Event(provider, model, null, null, latencyMs, ERROR, exception.getClass().getName(),
                exception.getMessage(), context, config.getUserIdentifier(), metadata);
    }
}
