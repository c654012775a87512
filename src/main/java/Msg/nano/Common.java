package Msg.nano;

/**
 * The common protocol's messages, as plain fields.
 */
public final class Common {

    public static final class user_summary {
        public String Name;
        public int UserId;
        public int ServerId;
        public int JobTitleType;
        public int AvatarFrame;
        public String AvatarUrl;
        public String GuildBaseName;
        public long GuildId;
        public int Vip;
        public skin_data[] SkinData;
    }

    /** A chat skin the user owns: Status 1 is in use, EndTime is in seconds. */
    public static final class skin_data {
        public int Status;
        public long EndTime;
        public int TypeId;
    }
}
