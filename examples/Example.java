// Runs the monitored client against stubs/Stubs.java, at OPENAI_BASE_URL and SYRITRA_BASE_URL (see README).

import com.syritra.MonitoredOpenAiService;
import com.syritra.SyriTraConfig;
import com.theokanning.openai.client.OpenAiApi;
import com.theokanning.openai.completion.CompletionRequest;
import com.theokanning.openai.completion.chat.ChatCompletionRequest;
import com.theokanning.openai.completion.chat.ChatMessage;
import com.theokanning.openai.embedding.EmbeddingRequest;
import com.theokanning.openai.service.OpenAiService;

import java.time.Duration;
import java.util.List;
import java.util.Map;

public class Example {
    public static void main(String[] args) {
        // The context and user identifier set here go into every event this client sends.
        SyriTraConfig config = SyriTraConfig.builder("ym_example_key").baseUrl(System.getenv("SYRITRA_BASE_URL"))
                .context("readme-example").userIdentifier("user-42").build();
        // Rebuilds the library's default Retrofit on a client with a 10-second timeout, so every
        // call goes to OPENAI_BASE_URL instead of the library's default host.
        OpenAiApi api = OpenAiService.defaultRetrofit(OpenAiService.defaultClient("sk-example", Duration.ofSeconds(10)),
                OpenAiService.defaultObjectMapper()).newBuilder().baseUrl(System.getenv("OPENAI_BASE_URL")).build()
                .create(OpenAiApi.class);
        // The feature entry goes into each event as metadata.
        OpenAiService monitored = MonitoredOpenAiService.wrap(new OpenAiService(api), config, Map.of("feature", "example"));

        System.out.println("chat: " + monitored.createChatCompletion(ChatCompletionRequest.builder().model("gpt-3.5-turbo")
                .messages(List.of(new ChatMessage("user", "Hello from the monitored client"))).build())
                .getChoices().get(0).getMessage().getContent());
        System.out.println("completion: " + monitored.createCompletion(CompletionRequest.builder()
                .model("gpt-3.5-turbo-instruct").prompt("Say this is a test").build()).getChoices().get(0).getText());
        monitored.createEmbeddings(EmbeddingRequest.builder().model("text-embedding-ada-002")
                .input(List.of("first input", "second input")).build()).getData()
                .forEach(embedding -> System.out.println("embedding: " + embedding.getEmbedding()));
        try {
            monitored.createChatCompletion(ChatCompletionRequest.builder().model("gpt-3.5-turbo").messages(List.of()).build());
        } catch (RuntimeException e) {
            System.out.println("refused call: " + e);
        }
    }
}
