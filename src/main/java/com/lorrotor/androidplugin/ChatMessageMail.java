/*
 * A ChatMessageText with nothing added; the tests expect ChatMessage.buildFromMessageContent to
 * give it content type 4.
 */
package com.lorrotor.androidplugin;

import ChatMessage.nano.Chatmessage;

public class ChatMessageMail extends ChatMessageText {

    public ChatMessageMail(int channelType, int sessionId, Chatmessage.message_content message) {
        super(channelType, sessionId, message);
    }
}
