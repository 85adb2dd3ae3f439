/*
 * Spring service that talks to the Ark runtime client in two ways. chat sends one user message as
 * a streaming completion and offers every injected ToolCallBackProvider's tool through getTools.
 * Text chunks pass through unchanged, while tool-call fragments are merged by index in a map local
 * to that call. A chunk that finishes with reason tool_calls appends the assistant tool-call
 * message and each matching provider's result to the message list, then a new stream of the same
 * request takes its place. botChat instead makes one blocking bot completion and returns the first
 * choice's text.
 */
package org.example.common.ai.impl;

import com.google.common.collect.Maps;
import com.volcengine.ark.runtime.model.bot.completion.chat.BotChatCompletionRequest;
import com.volcengine.ark.runtime.model.bot.completion.chat.BotChatCompletionResult;
import com.volcengine.ark.runtime.model.completion.chat.ChatCompletionChoice;
import com.volcengine.ark.runtime.model.completion.chat.ChatCompletionChunk;
import com.volcengine.ark.runtime.model.completion.chat.ChatCompletionRequest;
import com.volcengine.ark.runtime.model.completion.chat.ChatFunctionCall;
import com.volcengine.ark.runtime.model.completion.chat.ChatMessage;
import com.volcengine.ark.runtime.model.completion.chat.ChatMessageRole;
import com.volcengine.ark.runtime.model.completion.chat.ChatTool;
import com.volcengine.ark.runtime.model.completion.chat.ChatToolCall;
import com.volcengine.ark.runtime.service.ArkService;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.example.common.ai.ChatService;
import org.example.common.ai.ToolCallBackProvider;
import org.example.common.ai.entity.ChatRequest;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ChatServiceImpl implements ChatService {

    @Resource
    private ArkService arkService;

    /**
     * Spring injects every ToolCallBackProvider bean; each one supplies both a tool definition for
     * the request and the handler that turns its arguments into a tool message.
     */
    @Resource
    private List<ToolCallBackProvider> toolCallBackProviders;

    /**
     * Used when the request carries a blank or null model id; if the property is unset, the
     * literal placeholder becomes the model id.
     */
    @Value("${ark.modelId:your-model-id}")
    private String defaultModelId;

    @Value("${ark.botId:your-bot-id}")
    private String defaultBotId;

    @Override
    public Flowable<ChatCompletionChunk> chat(ChatRequest chatRequest) {
        /// 1. 构造消息
        List<ChatMessage> messages = new ArrayList<>();
        // Only the current user message is sent; no earlier conversation turns are included.
        ChatMessage userMessage = ChatMessage.builder()
                .role(ChatMessageRole.USER)
                .content(chatRequest.getMessage())
                .build();
        messages.add(userMessage);

        /// 2. 构造请求
        final ChatCompletionRequest chatCompletionRequest = ChatCompletionRequest.builder()
                .model(StringUtils.isNotBlank(chatRequest.getModelId()) ? chatRequest.getModelId() : defaultModelId)
                .messages(messages)
                .stream(true)
                .tools(getTools())
                .build();

        // 用于缓存工具调用，使用index作为key解决并行工具调用的问题
        Map<Integer, ChatToolCall> pendingToolCalls = Maps.newHashMap();

        /// 3. 发请求
        return arkService.streamChatCompletion(chatCompletionRequest)
                .concatMap(chunk -> {
                    /// 5. 判断是否为工具调用
                    ChatCompletionChoice chatCompletionChoice = chunk.getChoices().get(0);
                    ChatMessage chatMessage = chatCompletionChoice.getMessage();
                    Object content = chatMessage.getContent();
                    
                    // 5.1 处理文本消息
                    if (content != null && !content.toString().isEmpty()) {
                        // A chunk with text is emitted as is and skips tool-call accumulation and
                        // the finish-reason check entirely.
                        return Flowable.just(chunk);
                    }
                    
                    // 5.2 处理工具调用
                    List<ChatToolCall> toolCalls = chatMessage.getToolCalls();
                    if (toolCalls != null) {
                        // 遍历每个工具调用，正确处理多工具并行调用的情况
                        for (ChatToolCall toolCall : toolCalls) {
                            // Fragments of one tool call share an index, so keying by index keeps
                            // parallel calls apart even when their chunks interleave.
                            int index = toolCall.getIndex();
                            
                            // 将工具调用添加到待处理列表中
                            if (!pendingToolCalls.containsKey(index)) {
                                // 新的工具调用，添加到待处理列表
                                pendingToolCalls.put(index, toolCall);
                            } else {
                                // 已存在的工具调用，更新参数(arguments是流式返回的)
                                ChatToolCall existing = pendingToolCalls.get(index);
                                // Arguments arrive in pieces and are joined by string
                                // concatenation; for example, fragments {"city": and "Paris"}
                                // become {"city":"Paris"} on the stored call.
                                existing.getFunction().setArguments(existing.getFunction().getArguments() + toolCall.getFunction().getArguments());
                            }
                        }
                    }
                    
                    // 如果是最后一个chunk，表示工具调用结束
                    String finishReason = chatCompletionChoice.getFinishReason();
                    if (StringUtils.isNotBlank(finishReason) && "tool_calls".equals(finishReason)) {
                        // The assistant message that lists the tool calls is appended before their
                        // results, so each tool message follows the call it answers.
                        messages.add(ChatMessage.builder().role(ChatMessageRole.ASSISTANT).toolCalls(new ArrayList<>(pendingToolCalls.values())).build());
                        // 遍历工具调用列表
                        for (ChatToolCall chatToolCall : pendingToolCalls.values()) {
                            final ChatFunctionCall function = chatToolCall.getFunction();
                            final String name = function.getName();
                            // 根据工具名称，判断是否是需要调用的工具
                            final ToolCallBackProvider toolCallBackProvider = toolCallBackProviders.stream()
                                    .filter(provider -> provider.getToolName().equals(name))
                                    .findFirst().orElse(null);
                            // A tool name with no matching provider is skipped, so no result
                            // message is appended for that call id.
                            if (toolCallBackProvider == null) {
                                continue;
                            }
                            // 传入工具调用参数，获取工具执行结果
                            final ChatMessage toolMessage = toolCallBackProvider.getToolMessage(function.getArguments(), chatToolCall.getId());
                            // A provider may return null, in which case nothing is appended for
                            // that call.
                            if (toolMessage != null) {
                                messages.add(toolMessage);
                            }
                        }
                        // This second stream replaces the finishing chunk; its chunks bypass the
                        // tool handling above.
                        return arkService.streamChatCompletion(chatCompletionRequest);
                    } else {
                        // Chunks without text that are not the tool_calls finish, such as partial
                        // tool-call fragments, are still emitted downstream.
                        return Flowable.just(chunk);
                    }
                })
                .filter(chunk -> {
                    /// 4. 过滤深度推理
                    final String reasoningContent = chunk.getChoices().get(0).getMessage().getReasoningContent();
                    // Runs after concatMap, so chunks from the follow-up stream are filtered too;
                    // any chunk with non-blank reasoning content is dropped.
                    return StringUtils.isBlank(reasoningContent);
                });
    }

    /**
     * Builds one ChatTool per provider, in the injected list order.
     */
    private List<ChatTool> getTools() {
        return toolCallBackProviders.stream()
                .map(ToolCallBackProvider::getChatTool)
                .collect(Collectors.toList());
    }

    @Override
    public String botChat(ChatRequest chatRequest) {
        // Non-streaming call that blocks until the bot's full reply is available; a blank bot id
        // falls back to the configured default.
        BotChatCompletionResult botChatCompletion = arkService.createBotChatCompletion(BotChatCompletionRequest.builder()
                // 如果传了bot id，就覆盖原先的bot id
                .botId(StringUtils.isNotBlank(chatRequest.getBotId()) ? chatRequest.getBotId() : defaultBotId)
                .messages(Collections.singletonList(ChatMessage.builder()
                        .role(ChatMessageRole.USER)
                        .content(chatRequest.getMessage())
                        .build()))
                .build());
        // Only the first choice is read, and its content object is converted to text with
        // toString.
        return botChatCompletion.getChoices().get(0).getMessage().getContent().toString();
    }


}
