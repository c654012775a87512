/*
 * Checks chat messages built through ChatMessage.buildFromMessageContent: which subclass each
 * content type gives, the display data taken from the sender and from UnityChatPlugin.myself,
 * ordering and equality, and translation of incoming and own messages. The chat plug-in's settings
 * are static fields, so setUp resets them for each test. Translations come from a local service
 * that, as the assertions show, answers a text as "[target] text". Messages sent to the game are
 * read through Pump.unity, and asynchronous work is waited on with Pump.
 */
package com.lorrotor.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ChatMessage.nano.Chatmessage;

import Msg.nano.Common;

import android.app.Application;
import android.os.Looper;

import com.lorrotor.androidplugin.network.HttpTask;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TranslationService;
import testsupport.Pump;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageTest {
    /**
     * Every message whose translation finished, in callback order; JUnit makes a new test instance
     * per test, so it starts empty.
     */
    private final List<ChatMessage> translated = new ArrayList<ChatMessage>();

    @Before
    public void setUp() throws Exception {
        UnityPlayer.messages.clear();
        HttpTask.translateUrl = TranslationService.start();
        UnityChatPlugin.myself = user(1, "Me", 0);
        UnityChatPlugin.arab = false;
        // English is what incoming messages are translated into; fr and de are what an own message
        // is translated into before sending.
        UnityChatPlugin.userLanguage = "en";
        UnityChatPlugin.preTranslateLanguage = new String[]{"fr", "de"};
        UnityChatPlugin.enableWorldChannelAutoTranslate = true;
        UnityChatPlugin.enableGuildChannelAutoTranslate = false;
        UnityChatPlugin.skinBubbleNames.clear();
    }

    /**
     * Derived fields make expected values traceable: user 7 has frame 8, VIP 14 and guild id 70,
     * so it counts as in a guild; user 1 has frame 2, VIP 2 and guild id 0.
     */
    private static Common.user_summary user(int id, String name, int jobTitleType) {
        Common.user_summary user = new Common.user_summary();
        user.UserId = id;
        user.Name = name;
        user.JobTitleType = jobTitleType;
        user.AvatarUrl = "http://cdn/roleavatar/" + id + ".png";
        user.AvatarFrame = id + 1;
        user.GuildBaseName = "Guild" + id;
        user.GuildId = id == 7 ? 70 : 0;
        user.Vip = id * 2;
        return user;
    }

    private static Chatmessage.message_content content(int type, long id, String clientId, Common.user_summary sender, String text) {
        Chatmessage.message_content content = new Chatmessage.message_content();
        content.Type = type;
        content.MessageId = id;
        content.ClientId = clientId;
        content.Sender = sender;
        content.Content = text;
        return content;
    }

    private ChatMessage build(int channelType, Chatmessage.message_content content) {
        // Every test message has session id 3; the callback records each finished translation in
        // translated.
        ChatMessage message = ChatMessage.buildFromMessageContent(channelType, 3, content);
        message.setTranslateCallback(new ChatMessage.MessageTranslateCallback() {
            @Override
            public void onMessageTranslated(ChatMessage message) {
                translated.add(message);
            }
        });
        return message;
    }

    private static Common.skin_data skin(int status, long endTime, int typeId) {
        Common.skin_data skin = new Common.skin_data();
        skin.Status = status;
        skin.EndTime = endTime;
        skin.TypeId = typeId;
        return skin;
    }

    @Test
    public void aMessageIsBuiltByTypeWithItsDisplayData() {
        // The index is the content type: 0, 2 and 8 give ChatMessageText, 1 Voice, 3 Photo, 4
        // Mail, 5 Coord, 6 Equip and 7 General.
        Class<?>[] types = {ChatMessageText.class, ChatMessageVoice.class, ChatMessageText.class, ChatMessagePhoto.class,
                ChatMessageMail.class, ChatMessageCoord.class, ChatMessageEquip.class, ChatMessageGeneral.class, ChatMessageText.class};
        for (int type = 0; type < types.length; type++) {
            assertEquals(types[type], build(2, content(type, 0, null, null, "x")).getClass());
        }

        Application app = RuntimeEnvironment.getApplication();
        ChatMessage theirs = build(2, content(1, 9, "c9", user(7, "Li", 5), "hi"));
        assertEquals("Li", theirs.getName());
        // The frame URLs reuse the sender avatar's directory with the frame number: user 7's frame
        // 8 gives frame_base_8.png and frame_graph_8.png.
        assertEquals("http://cdn/roleavatar/frame_base_8.png", theirs.getAvatarFrameUrl());
        assertEquals("http://cdn/roleavatar/frame_graph_8.png", theirs.getAvatarGraphUrl());
        assertEquals("Guild7", theirs.getGuildName());
        assertTrue(theirs.hasGuild());
        assertEquals(14, theirs.getVipLevel());
        // A message from someone else sits on the false side unless arab is set; an own message is
        // the opposite.
        assertFalse(theirs.getSide());
        // Job title 5 is expected to show drawable p4.
        assertEquals("p4", app.getResources().getResourceEntryName(theirs.getTitleTypeImage(app)));

        // Sender id 1 matches myself, so the name comes from myself ("Me"), not from the sender's
        // "Old name".
        ChatMessage mine = build(2, content(0, 10, "c10", user(1, "Old name", 25), "hello"));
        assertEquals("Me", mine.getName());
        assertEquals("http://cdn/roleavatar/frame_base_2.png", mine.getAvatarFrameUrl());
        assertFalse(mine.hasGuild());
        assertTrue(mine.getSide());
        UnityChatPlugin.arab = true;
        assertFalse(mine.getSide());
        assertTrue(theirs.getSide());
        // An own message with job title 25 shows p20, and a message with no sender shows p0.
        assertEquals("p20", app.getResources().getResourceEntryName(mine.getTitleTypeImage(app)));
        assertEquals("p0", app.getResources().getResourceEntryName(build(2, content(0, 11, null, null, "x")).getTitleTypeImage(app)));

        // Skin end times are in seconds. A status-1 skin that ended a minute ago and a status-0
        // skin still running give no bubble; only a status-1 skin ending in a minute gives its
        // type's name, 3 giving gold. The skins are set on myself after the message was built, so
        // the name is looked up when asked.
        long now = System.currentTimeMillis() / 1000;
        UnityChatPlugin.skinBubbleNames.put(3, "gold");
        UnityChatPlugin.myself.SkinData = new Common.skin_data[]{skin(1, now - 60, 3), skin(0, now + 60, 3)};
        assertEquals("", mine.bubbleName());
        UnityChatPlugin.myself.SkinData = new Common.skin_data[]{skin(1, now + 60, 3)};
        assertEquals("gold", mine.bubbleName());
        assertEquals("gold", mine.getTitleType2());
    }

    @Test
    public void messagesOrderByIdAndAreEqualByClientIdOrId() {
        // Ordered by id with id 0, a message not yet given one, last: ids 1, 3, 0.
        ChatMessage first = build(2, content(0, 1, "a", null, "x"));
        ChatMessage unsent = build(2, content(0, 0, "b", null, "x"));
        ChatMessage third = build(2, content(0, 3, "c", null, "x"));
        List<ChatMessage> messages = new ArrayList<ChatMessage>(Arrays.asList(unsent, third, first));
        Collections.sort(messages);
        assertEquals(Arrays.asList(first, third, unsent), messages);

        // Equal when client ids match, whatever the text or id, and the hash agrees, so a message
        // given id 8 still finds its id-0 copy in a set; equal also when ids match despite
        // different client ids. With no client id, id 3 still matches but two id-0 messages do
        // not.
        assertEquals(build(2, content(0, 0, "b", null, "y")), unsent);
        ChatMessage assigned = build(2, content(0, 8, "b", null, "x"));
        assertEquals(unsent, assigned);
        assertTrue(new HashSet<ChatMessage>(Arrays.asList(unsent)).contains(assigned));
        assertEquals(build(2, content(0, 3, "other", null, "x")), third);
        assertEquals(build(2, content(0, 3, null, null, "x")), build(2, content(0, 3, null, null, "y")));
        assertNotEquals(build(2, content(0, 0, null, null, "x")), build(2, content(0, 0, null, null, "x")));
    }

    @Test
    public void anIncomingMessageIsTranslatedIntoTheUsersLanguageOnce() throws Exception {
        // An incoming Chinese message from user 7 shows its translation at once and gets exactly
        // one callback with the English text; AutoTranslate() reads false once it is translated.
        ChatMessage message = build(0, content(0, 5, "c5", user(7, "Li", 0), "你好"));
        assertTrue(message.isShowTranslate());
        Pump.until(() -> translated.size() == 1);
        assertEquals("[en] 你好", message.getTranslateText());
        assertFalse(message.AutoTranslate());

        // A message that already carries an en translation in MultiLanText uses it: settling
        // pending work brings no new callback.
        Chatmessage.message_content carried = content(0, 6, "c6", user(7, "Li", 0), "你好");
        carried.MultiLanText = new JSONObject().put("en", "hello").toString();
        ChatMessage known = build(0, carried);
        Pump.settle();
        assertEquals(1, translated.size());
        assertEquals("hello", known.getTranslateText());
    }

    @Test
    public void anOwnMessageIsSentOnceWithItsPreTranslations() throws Exception {
        // Own message (sender 1, id 0): it is sent only after both pre-translations arrive, and
        // once, with clientId c7 and the fr and de texts in multiLanText.
        build(0, content(0, 0, "c7", user(1, "Me", 0), "Hello all")).sendMessage();
        Pump.until(() -> Pump.unity("OnSendChatMessage").size() == 1);
        JSONObject sent = new JSONObject(Pump.unity("OnSendChatMessage").get(0));
        assertEquals("c7", sent.getString("clientId"));
        JSONObject translations = new JSONObject(sent.getString("multiLanText"));
        assertEquals("[fr] Hello all", translations.getString("fr"));
        assertEquals("[de] Hello all", translations.getString("de"));

        // With the translation service unreachable, nothing is sent once pending work settles;
        // after five seconds of main-looper time the message goes out with an empty translation
        // set, and ten more seconds bring no second send.
        HttpTask.translateUrl = "http://127.0.0.1:1/translate_a/single";
        build(0, content(0, 0, "c8", user(1, "Me", 0), "Bye")).sendMessage();
        Pump.settle();
        assertEquals(1, Pump.unity("OnSendChatMessage").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, Pump.unity("OnSendChatMessage").size());
        assertEquals("{}", new JSONObject(Pump.unity("OnSendChatMessage").get(1)).getString("multiLanText"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, Pump.unity("OnSendChatMessage").size());
    }
}
