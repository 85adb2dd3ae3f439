package org.example.common.ai.entity;

/**
 * What a caller asks: the user's message, and optionally the model or bot to ask instead of the
 * configured ones.
 */
public class ChatRequest {

    private String message;

    private String modelId;

    private String botId;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getBotId() {
        return botId;
    }

    public void setBotId(String botId) {
        this.botId = botId;
    }
}
