package com.lorrotor.androidplugin;

import ChatMessage.nano.Chatmessage;

import org.json.JSONObject;

/**
 * A message whose content is its text. The other message types carry their text the same way.
 */
public class ChatMessageText extends ChatMessage {

    public ChatMessageText(int channelType, int sessionId, Chatmessage.message_content message) {
        super(channelType, sessionId, message);
    }

    @Override
    public CharSequence getText() {
        return message.Content;
    }

    @Override
    public String getMultiLanTextJsonData() {
        return message.MultiLanText;
    }

    /**
     * The message leaves with every translation made so far.
     */
    @Override
    protected void doSendMessage() {
        super.doSendMessage();
        message.MultiLanText = new JSONObject(translateCache).toString();
        UnityChatPlugin.sendChatMessage(this);
    }
}
