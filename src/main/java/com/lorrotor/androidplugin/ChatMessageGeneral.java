/*
 * A ChatMessageText with nothing added; the tests expect ChatMessage.buildFromMessageContent to
 * give it content type 7.
 */
package com.lorrotor.androidplugin;

import ChatMessage.nano.Chatmessage;

public class ChatMessageGeneral extends ChatMessageText {

    public ChatMessageGeneral(int channelType, int sessionId, Chatmessage.message_content message) {
        super(channelType, sessionId, message);
    }
}
