// Stand-ins for the OpenAI API and the SyriTra events service, for examples/Example.java (see README).
// Args: OPENAI_PORT EVENTS_PORT, both on 127.0.0.1. Answers repeat the prompt or last message; tokens are words.

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.theokanning.openai.completion.CompletionRequest;
import com.theokanning.openai.completion.chat.ChatCompletionRequest;
import com.theokanning.openai.embedding.EmbeddingRequest;
import com.theokanning.openai.service.OpenAiService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class Stubs {
    private static final ObjectMapper MAPPER = OpenAiService.defaultObjectMapper();

    public static void main(String[] args) throws IOException {
        HttpServer openAi = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        serve(openAi, "/v1/completions", CompletionRequest.class, Stubs::completion);
        serve(openAi, "/v1/chat/completions", ChatCompletionRequest.class, Stubs::chat);
        serve(openAi, "/v1/embeddings", EmbeddingRequest.class, Stubs::embeddings);
        HttpServer events = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        events.createContext("/api/v1/events/batch", Stubs::events);
        openAi.start();
        events.start();
        System.out.println("OpenAI stand-in on port " + args[0] + ", events service stand-in on port " + args[1]);
    }

    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void events(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("Authorization");
        if (key == null || !key.startsWith("Bearer ")) {
            reply(exchange, 401, Map.of("error", "missing Bearer key"));
            return;
        }
        JsonNode batch = MAPPER.readTree(exchange.getRequestBody()).path("events");
        for (JsonNode event : batch) {
            System.out.println("event " + event);
        }
        reply(exchange, 200, Map.of("accepted", batch.size()));
    }

    /**
     * No Authorization header is checked on these paths, unlike the OpenAI API, which refuses a
     * request without a valid key with 401.
     */
    private static <T> void serve(HttpServer server, String path, Class<T> type, Function<T, Object> answer) {
        server.createContext(path, exchange -> {
            try {
                reply(exchange, 200, answer.apply(MAPPER.readValue(exchange.getRequestBody(), type)));
            } catch (IllegalArgumentException e) {
                reply(exchange, 400, Map.of("error", Map.of("message", e.getMessage(), "type", "invalid_request_error")));
            }
        });
    }

    private static void require(String model, List<?> input, String name) {
        if (model == null || input == null || input.isEmpty() || "".equals(input.get(0))) {
            throw new IllegalArgumentException(model == null ? "you must provide a model parameter" : name + " must not be empty");
        }
    }

    private static int words(String text) {
        return text == null || text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }

    private static Object result(String model, String key, Object data, int inputTokens, int outputTokens) {
        return Map.of("model", model, key, data, "usage", Map.of("prompt_tokens", inputTokens,
                "completion_tokens", outputTokens, "total_tokens", inputTokens + outputTokens));
    }

    private static Object completion(CompletionRequest request) {
        String prompt = request.getPrompt();
        require(request.getModel(), prompt == null ? null : List.of(prompt), "prompt");
        return result(request.getModel(), "choices", List.of(Map.of("index", 0, "text", prompt)), words(prompt), words(prompt));
    }

    private static Object chat(ChatCompletionRequest request) {
        var messages = request.getMessages();
        require(request.getModel(), messages, "messages");
        String text = messages.get(messages.size() - 1).getContent();
        return result(request.getModel(), "choices", List.of(Map.of("index", 0, "message", Map.of("role", "assistant", "content", text))),
                messages.stream().mapToInt(message -> words(message.getContent())).sum(), words(text));
    }

    private static Object embeddings(EmbeddingRequest request) {
        require(request.getModel(), request.getInput(), "input");
        List<Object> data = new ArrayList<>();
        for (String input : request.getInput()) {
            // Each vector has four numbers built from character codes, unlike
            // text-embedding-ada-002 in the OpenAI API, whose vectors have 1536.
            double[] vector = new double[4];
            for (int i = 0; i < input.length(); i++) {
                vector[i % 4] += input.charAt(i) / 1000.0;
            }
            data.add(Map.of("index", data.size(), "embedding", vector));
        }
        return result(request.getModel(), "data", data, words(String.join(" ", request.getInput())), 0);
    }
}
