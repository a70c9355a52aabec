package com.syritra;

import com.theokanning.openai.client.OpenAiApi;
import com.theokanning.openai.completion.CompletionRequest;
import com.theokanning.openai.completion.CompletionResult;
import com.theokanning.openai.completion.chat.ChatCompletionRequest;
import com.theokanning.openai.completion.chat.ChatCompletionResult;
import com.theokanning.openai.embedding.EmbeddingRequest;
import com.theokanning.openai.embedding.EmbeddingResult;
import com.theokanning.openai.service.OpenAiService;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete wrapper for OpenAI Java SDK that extends OpenAiService.
 * 
 * Usage:
 * <pre>
 * OpenAiService client = new OpenAiService(apiKey);
 * OpenAiService monitored = MonitoredOpenAiService.wrap(client, config);
 * // Use monitored just like you would use client
 * ChatCompletionResult response = monitored.createChatCompletion(request);
 * </pre>
 */
public class MonitoredOpenAiService extends OpenAiService {
    private static final Logger logger = LoggerFactory.getLogger(MonitoredOpenAiService.class);
    private static final String PROVIDER = "openai";

    private final OpenAiService delegate;
    private final MonitoredOpenAI monitor;

    /**
     * The parent shares the delegate's API client and executor, so the calls not overridden below
     * reach the same API as the delegate's. The three overridden calls below go to delegate.
     */
    private MonitoredOpenAiService(OpenAiService delegate, SyriTraConfig config, Map<String, Object> metadata) {
        super((OpenAiApi) field(delegate, "api"), (ExecutorService) field(delegate, "executorService"));
        this.delegate = delegate;
        // metadata may be null here, since the two-argument wrap passes null straight through.
        this.monitor = MonitoredOpenAI.createMonitor(delegate, config, metadata);
    }

    /** Reads a field of OpenAiService, which has no getter for its API client or executor. */
    private static Object field(OpenAiService service, String name) {
        try {
            Field field = OpenAiService.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Wrap an OpenAiService with SyriTra monitoring.
     * 
     * @param client The OpenAiService to wrap
     * @param config SyriTra configuration
     * @return Monitored OpenAiService
     */
    public static OpenAiService wrap(OpenAiService client, SyriTraConfig config) {
        // Same as the three-argument form with no metadata.
        return wrap(client, config, null);
    }

    /**
     * Wrap an OpenAiService with SyriTra monitoring.
     * 
     * @param client The OpenAiService to wrap
     * @param config SyriTra configuration
     * @param metadata Additional SyriTra metadata
     * @return Monitored OpenAiService
     */
    public static OpenAiService wrap(OpenAiService client, SyriTraConfig config, Map<String, Object> metadata) {
        logger.debug("Wrapping OpenAiService with concrete wrapper");
        return new MonitoredOpenAiService(client, config, metadata);
    }

    @Override
    public CompletionResult createCompletion(CompletionRequest request) {
        // The clock starts before the delegate call, so latency covers the whole remote call,
        // whether it succeeds or fails.
        long startTime = System.currentTimeMillis();
        String model = request.getModel();
        // Context is read once before the call, so the success or error event carries the value
        // current when the request began.
        String context = monitor.getContext();

        try {
            // Call original method
            CompletionResult result = delegate.createCompletion(request);

            long latencyMs = System.currentTimeMillis() - startTime;

            // Extract token usage from usage object
            Integer inputTokens = null;
            Integer outputTokens = null;
            
            // Without a usage block, both token counts stay null, but the event is still recorded.
            if (result.getUsage() != null) {
                // Narrowing casts: a count above Integer.MAX_VALUE would wrap to a wrong number.
                inputTokens = (int) result.getUsage().getPromptTokens();
                outputTokens = (int) result.getUsage().getCompletionTokens();
            }

            // Log event
            Event event = monitor.createSuccessEvent(
                PROVIDER,
                model != null ? model : "unknown",
                inputTokens,
                outputTokens,
                latencyMs,
                context
            );
            monitor.buffer.addEvent(event);

            return result;

        } catch (Exception e) {
            long latencyMs = System.currentTimeMillis() - startTime;
            Event event = monitor.createErrorEvent(
                PROVIDER,
                model != null ? model : "unknown",
                latencyMs,
                e,
                context
            );
            monitor.buffer.addEvent(event);
            // The original exception is rethrown after its error event is buffered, so callers see
            // the same failure as with the bare client. Only Exception is caught, so an Error
            // leaves no event. Precise rethrow lets this compile without a throws clause.
            throw e;
        }
    }

    @Override
    public ChatCompletionResult createChatCompletion(ChatCompletionRequest request) {
        long startTime = System.currentTimeMillis();
        String model = request.getModel();
        // Captured before the call, so success and error events carry the same context.
        String context = monitor.getContext();

        try {
            // Call original method
            ChatCompletionResult result = delegate.createChatCompletion(request);

            long latencyMs = System.currentTimeMillis() - startTime;

            // Extract token usage from usage object
            Integer inputTokens = null;
            Integer outputTokens = null;
            
            if (result.getUsage() != null) {
                inputTokens = (int) result.getUsage().getPromptTokens();
                outputTokens = (int) result.getUsage().getCompletionTokens();
            }

            // Log event
            Event event = monitor.createSuccessEvent(
                PROVIDER,
                model != null ? model : "unknown",
                inputTokens,
                outputTokens,
                latencyMs,
                context
            );
            monitor.buffer.addEvent(event);

            return result;

        } catch (Exception e) {
            long latencyMs = System.currentTimeMillis() - startTime;
            Event event = monitor.createErrorEvent(
                PROVIDER,
                model != null ? model : "unknown",
                latencyMs,
                e,
                context
            );
            monitor.buffer.addEvent(event);
            // The error is recorded first, then rethrown unchanged.
            throw e;
        }
    }

    @Override
    public EmbeddingResult createEmbeddings(EmbeddingRequest request) {
        long startTime = System.currentTimeMillis();
        String model = request.getModel();
        String context = monitor.getContext();

        try {
            // Call original method
            EmbeddingResult result = delegate.createEmbeddings(request);

            long latencyMs = System.currentTimeMillis() - startTime;

            // Extract token usage
            Integer inputTokens = null;
            Integer outputTokens = null;
            
            if (result.getUsage() != null) {
                inputTokens = (int) result.getUsage().getPromptTokens();
                // Output becomes 0 only when usage is present. With no usage block, both counts
                // stay null.
                outputTokens = 0; // Embeddings don't produce output tokens
            }

            // Log event
            Event event = monitor.createSuccessEvent(
                PROVIDER,
                model != null ? model : "unknown",
                inputTokens,
                outputTokens,
                latencyMs,
                context
            );
            monitor.buffer.addEvent(event);

            return result;

        } catch (Exception e) {
            long latencyMs = System.currentTimeMillis() - startTime;
            Event event = monitor.createErrorEvent(
                PROVIDER,
                model != null ? model : "unknown",
                latencyMs,
                e,
                context
            );
            monitor.buffer.addEvent(event);
            throw e;
        }
    }
}
