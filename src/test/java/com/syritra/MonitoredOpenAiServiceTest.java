/*
 * Tests MonitoredOpenAiService.wrap against two fakes: delegate, an OpenAiService whose overridden
 * methods return canned usage, and a local HttpServer that plays the events endpoint. Each test
 * wraps the delegate with settings(), which points at that server, makes calls, then takes the
 * next posted batch from the batches queue through nextEvents, which flattens each event into one
 * line of fields. The server answers 503 while failuresLeft is above zero, so tests can drive the
 * send retries. With the defaults of bufferSize 1 and a flushInterval of an hour, each call sends
 * its own batch at once unless a test changes them.
 */
package com.syritra;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.theokanning.openai.client.OpenAiApi;
import com.theokanning.openai.completion.CompletionRequest;
import com.theokanning.openai.completion.CompletionResult;
import com.theokanning.openai.completion.chat.ChatCompletionRequest;
import com.theokanning.openai.completion.chat.ChatCompletionResult;
import com.theokanning.openai.embedding.EmbeddingRequest;
import com.theokanning.openai.embedding.EmbeddingResult;
import com.theokanning.openai.model.Model;
import com.theokanning.openai.service.OpenAiService;
import io.reactivex.Single;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class MonitoredOpenAiServiceTest {
    /** Batches accepted: sent with the key, once failuresLeft is spent. */
    private final BlockingQueue<JsonNode> batches = new LinkedBlockingQueue<>();
    /**
     * Counts requests still to be refused; getAndDecrement compares the value before decrementing,
     * so after set(2) the first two requests see 2 and 1 and get 503, and the third sees 0 and is
     * accepted.
     */
    private final AtomicInteger failuresLeft = new AtomicInteger();
    private HttpServer server;

    /** Answers with usage 3/4, 5/6 and 7/7; a chat request without a model fails. */
    private final OpenAiService delegate = new OpenAiService("test") {
        @Override
        public CompletionResult createCompletion(CompletionRequest request) {
            return result(CompletionResult.class, 3, 4);
        }

        @Override
        public ChatCompletionResult createChatCompletion(ChatCompletionRequest request) {
            // A request without a model throws here, which lets a test check the error event and
            // the rethrow.
            if (request.getModel() == null) {
                throw new IllegalStateException("no model");
            }
            return result(ChatCompletionResult.class, 5, 6);
        }

        @Override
        public EmbeddingResult createEmbeddings(EmbeddingRequest request) {
            return result(EmbeddingResult.class, 7, 7);
        }
    };

    private static <T> T result(Class<T> type, int prompt, int completion) {
        // The JSON holds only usage, so all other fields of the result are null;
        // result(CompletionResult.class, 3, 4) gives 3 prompt and 4 completion tokens.
        return assertDoesNotThrow(() -> OpenAiService.defaultObjectMapper().readValue(
                "{\"usage\":{\"prompt_tokens\":" + prompt + ",\"completion_tokens\":" + completion + "}}", type));
    }

    @BeforeEach
    void startEventsService() throws Exception {
        // Port 0 picks a free port, which settings() reads back to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/events/batch", exchange -> {
            JsonNode body = OpenAiService.defaultObjectMapper().readTree(exchange.getRequestBody());
            // The key is checked first, so a request with the wrong key does not use up a failure,
            // and batches.add runs only for a request that is accepted.
            boolean accepted = "Bearer ym_key".equals(exchange.getRequestHeaders().getFirst("Authorization"))
                    && failuresLeft.getAndDecrement() <= 0 && batches.add(body.get("events"));
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(accepted ? 200 : 503, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopEventsService() {
        server.stop(0);
    }

    private SyriTraConfig.Builder settings() {
        return SyriTraConfig.builder("ym_key").baseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .context("checkout").userIdentifier("u1").bufferSize(1).flushInterval(3600);
    }

    private static CompletionRequest completion(String model) {
        return CompletionRequest.builder().model(model).build();
    }

    /** The next batch, an event a line of the fields at these JSON pointers. */
    private List<String> nextEvents(String... fields) throws InterruptedException {
        List<String> events = new ArrayList<>();
        // If no batch arrives within 5 seconds, poll gives null and the loop throws
        // NullPointerException, which fails the test.
        for (JsonNode event : batches.poll(5, TimeUnit.SECONDS)) {
            StringJoiner line = new StringJoiner(" ");
            // A JSON null, such as the inputTokens of an error event, becomes the text "null".
            Arrays.stream(fields).forEach(field -> line.add(event.at(field).asText()));
            events.add(line.toString());
        }
        return events;
    }

    @Test
    void callsThatAreNotMeasuredGoToTheDelegatesClient() {
        Model model = new Model();
        // Every OpenAiApi method of this proxy returns the same model, so assertSame shows the
        // wrapper hands calls it does not measure straight to the delegate's client.
        OpenAiApi api = (OpenAiApi) Proxy.newProxyInstance(OpenAiApi.class.getClassLoader(),
                new Class<?>[] {OpenAiApi.class}, (proxy, method, args) -> Single.just(model));
        assertSame(model, MonitoredOpenAiService.wrap(new OpenAiService(api), settings().build()).getModel("m"));
    }

    @Test
    void successfulCallsReturnTheDelegateResultAndSendOneBatchAtBufferSize() throws Exception {
        // With bufferSize 3, all three events arrive in one batch, in call order.
        OpenAiService monitored = MonitoredOpenAiService.wrap(delegate, settings().bufferSize(3).build(), Map.of("team", "a"));

        assertEquals(4, monitored.createCompletion(completion("m1")).getUsage().getCompletionTokens());
        monitored.createChatCompletion(ChatCompletionRequest.builder().model("m2").build());
        monitored.createEmbeddings(EmbeddingRequest.builder().model("m3").input(List.of("a")).build());

        // The embedding event has outputTokens 0 even though the delegate reports 7 completion
        // tokens.
        assertEquals(List.of("openai m1 success 3 4 checkout u1 a", "openai m2 success 5 6 checkout u1 a",
                        "openai m3 success 7 0 checkout u1 a"),
                nextEvents("/provider", "/model", "/status", "/inputTokens", "/outputTokens", "/context",
                        "/userIdentifier", "/metadata/team"));
    }

    @Test
    void failedCallRecordsAnErrorEventAndRethrows() throws Exception {
        OpenAiService monitored = MonitoredOpenAiService.wrap(delegate, settings().build());
        assertThrows(IllegalStateException.class, () -> monitored.createChatCompletion(new ChatCompletionRequest()));

        // The request had no model, so the event records "unknown".
        assertEquals(List.of("error unknown null java.lang.IllegalStateException no model"),
                nextEvents("/status", "/model", "/inputTokens", "/errorType", "/errorMessage"));
    }

    @Test
    void waitingEventsAreSentOnTheFlushInterval() throws Exception {
        // With bufferSize 100, a single event can only go out on the 1-second timer, well within
        // nextEvents' 5-second wait.
        MonitoredOpenAiService.wrap(delegate, settings().bufferSize(100).flushInterval(1).build())
                .createCompletion(completion("m"));
        assertEquals(List.of("m"), nextEvents("/model"));
    }

    @Test
    void failedSendIsRetriedMaxRetriesTimesThenDropped() throws Exception {
        OpenAiService monitored = MonitoredOpenAiService.wrap(delegate, settings().maxRetries(2).build());
        // With maxRetries 2, the two 503 answers are retried and the third attempt is accepted.
        failuresLeft.set(2);
        monitored.createCompletion(completion("retried"));
        assertEquals(List.of("retried"), nextEvents("/model"));

        // Three refusals use up all 1 + 2 attempts, so this batch is dropped.
        failuresLeft.set(3);
        monitored.createCompletion(completion("dropped"));
        // Waits until all three refusals are spent, so the next accepted batch holds only "after",
        // which shows the dropped event was not kept.
        while (failuresLeft.get() > 0) {
            Thread.sleep(10);
        }
        monitored.createCompletion(completion("after"));
        assertEquals(List.of("after"), nextEvents("/model"));
    }

    @Test
    void disabledMonitoringSendsNothingButStillCallsTheClient() throws Exception {
        // Disabled, the buffer neither schedules the timer nor keeps events, so nothing arrives
        // even with a 1-second interval.
        OpenAiService monitored = MonitoredOpenAiService.wrap(delegate, settings().flushInterval(1).enabled(false).build());
        assertEquals(3, monitored.createCompletion(completion("m")).getUsage().getPromptTokens());
        assertNull(batches.poll(1500, TimeUnit.MILLISECONDS));
    }
}
