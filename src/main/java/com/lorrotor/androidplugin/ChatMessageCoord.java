/*
 * A ChatMessageText with nothing added; the tests expect ChatMessage.buildFromMessageContent to
 * give it content type 5.
 */
package com.lorrotor.androidplugin;

import ChatMessage.nano.Chatmessage;

public class ChatMessageCoord extends ChatMessageText {

    public ChatMessageCoord(int channelType, int sessionId, Chatmessage.message_content message) {
        super(channelType, sessionId, message);
    }
}
