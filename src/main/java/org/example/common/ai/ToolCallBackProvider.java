package org.example.common.ai;

import com.volcengine.ark.runtime.model.completion.chat.ChatMessage;
import com.volcengine.ark.runtime.model.completion.chat.ChatTool;

/**
 * A tool the model may call; the Spring code using the library declares one bean per tool.
 */
public interface ToolCallBackProvider {

    String getToolName();

    /**
     * The tool as offered to the model.
     */
    ChatTool getChatTool();

    /**
     * Runs the tool on the model's JSON arguments and returns its tool message, or null.
     */
    ChatMessage getToolMessage(String arguments, String toolCallId);
}
