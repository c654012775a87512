/*
 * A ChatMessageText with nothing added; the tests expect ChatMessage.buildFromMessageContent to
 * give it content type 6.
 */
package com.lorrotor.androidplugin;

import ChatMessage.nano.Chatmessage;

public class ChatMessageEquip extends ChatMessageText {

    public ChatMessageEquip(int channelType, int sessionId, Chatmessage.message_content message) {
        super(channelType, sessionId, message);
    }
}
