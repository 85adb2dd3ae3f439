/*
 * A stand-in for the Ark model service, and no model: its replies are computed from the request.
 * It answers chat/completions (streamed) and bots/chat/completions on 127.0.0.1. Run: ArkStub PORT
 */
package org.example.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArkStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v3/", ArkStub::answer);
        server.start();
        return server;
    }

    /**
     * Reads no Authorization header and so accepts any API key, whereas the real Ark service
     * rejects requests without a valid one.
     */
    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonNode request = MAPPER.readTree(exchange.getRequestBody());
        String model = request.path("model").asText();
        System.out.println(path + " " + model);
        JsonNode messages = request.path("messages");
        JsonNode last = messages.get(messages.size() - 1);
        String text = last.path("content").asText();
        StringBuilder body = new StringBuilder();
        // Chat completions are always streamed here, whatever the request's stream flag says,
        // whereas the real service streams only when stream is true.
        if (path.endsWith("/bots/chat/completions")) {
            ObjectNode message = MAPPER.createObjectNode().put("role", "assistant");
            body.append(chunk(model, "message", message.put("content", "Bot " + model + ": " + text), "stop"));
        } else {
            event(body, model, MAPPER.createObjectNode().put("reasoning_content", "Thinking it over."), null);
            ArrayNode first = MAPPER.createArrayNode();
            ArrayNode rest = MAPPER.createArrayNode();
            if ("tool".equals(last.path("role").asText())) {
                text = "Tool results:";
                String called = "";
                for (JsonNode message : messages) {
                    // A result counts only after the call it answers.
                    called += message.path("tool_calls").findValuesAsText("id");
                    if ("tool".equals(message.path("role").asText()) && called.contains(message.path("tool_call_id").asText())) {
                        text += " " + message.path("content").asText();
                    }
                }
            } else {
                for (JsonNode tool : request.path("tools")) {
                    String name = tool.path("function").path("name").asText();
                    Matcher named = Pattern.compile("\\b" + Pattern.quote(name) + "\\b\\s*").matcher(text);
                    if (!named.find()) {
                        continue;
                    }
                    // The JSON object written right after the name, sent in two halves.
                    String arguments = text.startsWith("{", named.end())
                            ? MAPPER.readTree(text.substring(named.end())).toString() : "{}";
                    int half = arguments.length() / 2;
                    int index = first.size();
                    first.addObject().put("index", index).put("id", "call_" + index).put("type", "function")
                            .putObject("function").put("name", name).put("arguments", arguments.substring(0, half));
                    rest.addObject().put("index", index).putObject("function").put("arguments", arguments.substring(half));
                }
            }
            if (first.isEmpty()) {
                event(body, model, MAPPER.createObjectNode().put("content", text.substring(0, text.length() / 2)), null);
                event(body, model, MAPPER.createObjectNode().put("content", text.substring(text.length() / 2)), "stop");
            } else {
                event(body, model, MAPPER.createObjectNode().set("tool_calls", first), null);
                event(body, model, MAPPER.createObjectNode().set("tool_calls", rest), null);
                event(body, model, MAPPER.createObjectNode(), "tool_calls");
            }
            body.append("data: [DONE]\n\n");
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void event(StringBuilder body, String model, JsonNode delta, String finish) {
        body.append("data: ").append(chunk(model, "delta", delta, finish)).append("\n\n");
    }

    private static ObjectNode chunk(String model, String field, JsonNode message, String finish) {
        ObjectNode chunk = MAPPER.createObjectNode().put("model", model);
        ObjectNode choice = chunk.putArray("choices").addObject().put("index", 0);
        choice.set(field, message);
        choice.put("finish_reason", finish);
        return chunk;
    }
}
