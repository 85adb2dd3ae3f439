/*
 * Declares the two chat entry points: a streamed model completion built from a ChatRequest, and a
 * single bot reply returned as plain text.
 */
package org.example.common.ai;

import com.volcengine.ark.runtime.model.completion.chat.ChatCompletionChunk;

import io.reactivex.Flowable;

import org.example.common.ai.entity.ChatRequest;

public interface ChatService {

    Flowable<ChatCompletionChunk> chat(ChatRequest chatRequest);

    String botChat(ChatRequest chatRequest);
}
