package ChatMessage.nano;

import Msg.nano.Common;

/**
 * The chat protocol's messages, as plain fields.
 */
public final class Chatmessage {

    public static final class message_content {
        public int Type;
        public Common.user_summary Sender;
        public long CreateTime;
        public long MessageId;
        public String ClientId;
        public int SenderType;
        /** The text the message carries. */
        public String Content;
        /** The message's translations: a JSON object of language to translated text. */
        public String MultiLanText;
    }
}
