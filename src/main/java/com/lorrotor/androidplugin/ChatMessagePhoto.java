/*
 * A ChatMessageText with nothing added; the tests expect ChatMessage.buildFromMessageContent to
 * give it content type 3.
 */
package com.lorrotor.androidplugin;

import ChatMessage.nano.Chatmessage;

public class ChatMessagePhoto extends ChatMessageText {

    public ChatMessagePhoto(int channelType, int sessionId, Chatmessage.message_content message) {
        super(channelType, sessionId, message);
    }
}
