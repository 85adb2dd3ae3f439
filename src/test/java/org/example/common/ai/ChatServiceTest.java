/*
 * Tests ChatService end to end against ArkStub over HTTP. start runs once: it serves the stub on a
 * free port and puts ark.baseUrl and the default model and bot ahead of all other property
 * sources. It then registers the two recording tools and scans and refreshes, so every test shares
 * one service and one pair of tool beans. chat clears the tools' call lists before each request,
 * which keeps the tests independent as long as they run one at a time.
 */
package org.example.common.ai;

import com.sun.net.httpserver.HttpServer;
import com.volcengine.ark.runtime.model.completion.chat.ChatCompletionChunk;
import com.volcengine.ark.runtime.model.completion.chat.ChatFunction;
import com.volcengine.ark.runtime.model.completion.chat.ChatMessage;
import com.volcengine.ark.runtime.model.completion.chat.ChatMessageRole;
import com.volcengine.ark.runtime.model.completion.chat.ChatTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.example.common.ai.entity.ChatRequest;
import org.example.stubs.ArkStub;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ChatServiceTest {

    static final Tool ADD = new Tool("add", new ArrayList<>());
    static final Tool MUL = new Tool("mul", new ArrayList<>());
    static ChatService chatService;

    @BeforeAll
    static void start() throws Exception {
        HttpServer stub = ArkStub.start(0);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("ark", Map.of(
                "ark.baseUrl", "http://127.0.0.1:" + stub.getAddress().getPort() + "/api/v3/",
                "ark.modelId", "default-model", "ark.botId", "default-bot")));
        // Registered before the scan and refresh, so the tools are already in the context when the
        // scanned beans are created.
        context.getBeanFactory().registerSingleton("add", ADD);
        context.getBeanFactory().registerSingleton("mul", MUL);
        context.scan("org.example.common.ai");
        context.refresh();
        chatService = context.getBean(ChatService.class);
    }

    @Test
    void chatRunsTheNamedToolAndStreamsTheAnswerToItsResult() {
        // The stub reads the JSON after "add" and sends it as call_0 in two halves, and the
        // recorded arguments are whole. The answer comes from the stub's second round, which lists
        // the tool results. The stub also sends a reasoning chunk, so the null check shows that
        // none of it reaches the caller.
        List<ChatCompletionChunk> chunks = chat("add {\"a\":2,\"b\":3}", null);
        assertEquals(List.of("call_0 {\"a\":2,\"b\":3}"), ADD.calls);
        assertEquals("Tool results: add done", content(chunks));
        for (ChatCompletionChunk chunk : chunks) {
            assertNull(chunk.getChoices().get(0).getMessage().getReasoningContent());
            assertEquals("default-model", chunk.getModel());
        }
    }

    @Test
    void chatKeepsParallelToolCallsApartByIndex() {
        // Two calls arrive as fragments under indexes 0 and 1, each tool must get only its own
        // arguments, and the results come back in call order.
        String content = content(chat("add {\"a\":1} then mul {\"b\":[2,3]}", null));
        assertEquals(List.of("call_0 {\"a\":1}"), ADD.calls);
        assertEquals(List.of("call_1 {\"b\":[2,3]}"), MUL.calls);
        assertEquals("Tool results: add done mul done", content);
    }

    @Test
    void chatNamingNoToolRunsNoneAndAnswersFromTheRequestsModel() {
        // No tool name appears, so the stub echoes the text in two halves, "hello" and " there".
        List<ChatCompletionChunk> chunks = chat("hello there", "my-model");
        assertEquals("hello there", content(chunks));
        chunks.forEach(chunk -> assertEquals("my-model", chunk.getModel()));
    }

    @Test
    void botChatAsksTheRequestsBotElseTheConfiguredOne() {
        ChatRequest request = new ChatRequest();
        request.setMessage("hi");
        // A blank bot id counts as missing and falls back to ark.botId.
        request.setBotId(" ");
        assertEquals("Bot default-bot: hi", chatService.botChat(request));
        request.setBotId("my-bot");
        assertEquals("Bot my-bot: hi", chatService.botChat(request));
    }

    static List<ChatCompletionChunk> chat(String message, String modelId) {
        ChatRequest request = new ChatRequest();
        request.setMessage(message);
        request.setModelId(modelId);
        ADD.calls.clear();
        MUL.calls.clear();
        return chatService.chat(request).toList().blockingGet();
    }

    static String content(List<ChatCompletionChunk> chunks) {
        // Chunks without content are dropped, so only answer text is joined.
        return chunks.stream().map(chunk -> chunk.getChoices().get(0).getMessage().getContent())
                .filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining());
    }

    record Tool(String name, List<String> calls) implements ToolCallBackProvider {

        @Override
        public String getToolName() {
            return name;
        }

        @Override
        public ChatTool getChatTool() {
            return new ChatTool("function", new ChatFunction.Builder().name(name).build());
        }

        @Override
        public ChatMessage getToolMessage(String arguments, String toolCallId) {
            calls.add(toolCallId + " " + arguments);
            return ChatMessage.builder().role(ChatMessageRole.TOOL).toolCallId(toolCallId).content(name + " done").build();
        }
    }
}
