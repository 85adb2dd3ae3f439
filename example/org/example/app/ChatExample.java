/*
 * Runs one chat from the command line against the library in org.example.common.ai. main builds a
 * ChatRequest from the arguments and starts a Spring context from this class. The context's scan
 * brings in ChatService and ArkConfig, and the class itself becomes a ToolCallBackProvider bean
 * that offers add. It prints the streamed chat answer, then the bot's answer to the same request.
 */
package org.example.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.volcengine.ark.runtime.model.completion.chat.ChatFunction;
import com.volcengine.ark.runtime.model.completion.chat.ChatMessage;
import com.volcengine.ark.runtime.model.completion.chat.ChatMessageRole;
import com.volcengine.ark.runtime.model.completion.chat.ChatTool;

import java.io.IOException;
import java.util.Map;

import org.example.common.ai.ChatService;
import org.example.common.ai.ToolCallBackProvider;
import org.example.common.ai.entity.ChatRequest;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * A caller of the library with one tool, add. Arguments: message [modelId [botId]]; the ark.*
 * settings are system properties.
 */
@Configuration
@ComponentScan("org.example.common.ai")
public class ChatExample implements ToolCallBackProvider {

    @Override
    public String getToolName() {
        return "add";
    }

    @Override
    public ChatTool getChatTool() {
        // Both parameters share one JSON Schema node, and with no required list the model may
        // leave either out.
        Map<String, Object> number = Map.of("type", "number");
        return new ChatTool("function", new ChatFunction.Builder().name("add").description("Adds a and b")
                .parameters(Map.of("type", "object", "properties", Map.of("a", number, "b", number))).build());
    }

    @Override
    public ChatMessage getToolMessage(String arguments, String toolCallId) {
        try {
            JsonNode numbers = new ObjectMapper().readTree(arguments);
            // BigDecimal keeps decimal sums exact, so a=0.1 and b=0.2 give "0.3", and a missing or
            // non-numeric field reads as zero, so {"a":2} gives "2".
            String sum = numbers.path("a").decimalValue().add(numbers.path("b").decimalValue()).toString();
            return ChatMessage.builder().role(ChatMessageRole.TOOL).toolCallId(toolCallId).content(sum).build();
        } catch (IOException e) {
            // Malformed arguments give null, the answer the interface allows when a tool cannot
            // produce a result.
            return null;
        }
    }

    public static void main(String[] args) {
        ChatRequest request = new ChatRequest();
        // At least one argument is required, and with none this throws before any context starts.
        request.setMessage(args[0]);
        request.setModelId(args.length > 1 ? args[1] : null);
        request.setBotId(args.length > 2 ? args[2] : null);
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ChatExample.class)) {
            ChatService chatService = context.getBean(ChatService.class);
            // Blocks until the stream ends, printing each chunk as it arrives, and chunks with no
            // content, such as tool-call deltas, print nothing.
            chatService.chat(request).blockingForEach(chunk -> {
                Object content = chunk.getChoices().get(0).getMessage().getContent();
                System.out.print(content == null ? "" : content);
            });
            System.out.println();
            System.out.println(chatService.botChat(request));
        }
    }
}
