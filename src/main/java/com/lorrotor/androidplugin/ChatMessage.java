/*
 * Base class for a chat message that wraps a message_content record and exposes its sender, id,
 * time and type. Sender getters use the local profile in UnityChatPlugin.myself when the message
 * is the user's own. Translations come back from HttpTask into onTranslateFinish and are kept in
 * translateCache, keyed by target language; the constructor seeds that cache from the subclass's
 * JSON data. Outgoing messages go through sendMessage: it asks for pre-translations, then
 * doSendMessage runs once all of them are cached or a 5000 ms timeout fires, and isSend stops a
 * second send. buildFromMessageContent picks the subclass by message type.
 */
package com.lorrotor.androidplugin;

import ChatMessage.nano.Chatmessage;

import Msg.nano.Common;

import android.content.Context;

import com.lorrotor.androidplugin.network.HttpTask;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ChatMessage implements Comparable<ChatMessage>,HttpTask.TranslateCallback{

	/**
	 * Cleared by doSendMessage and, for other users' messages, after every onTranslateFinish, so a
	 * later result reaches no listener unless one is set again.
	 */
	private MessageTranslateCallback translateCallback;
	protected Chatmessage.message_content message;

    protected int channelType;
    protected int sessionId;
    /**
     * Maps a target language code to translated text; AutoTranslate, isTranslateFinished and
     * getTranslateText look up the user's current language here, and isAsyncMessageProcessFinish
     * checks every pre-translate language.
     */
    protected HashMap<String,String> translateCache = new HashMap<String, String>();

	private boolean isShowTranslate = false;
	/**
	 * Set by doSendMessage; sendMessage, the preTranslate timeout and onTranslateFinish all check
	 * it, so the timeout and the last translation result cannot both send.
	 */
	private boolean isSend = false;


	/**
	 * True only for another user's message whose translation into the user's language is not
	 * cached yet, whose type is not 2, and which the subclass reports as translateable.
	 */
	public boolean AutoTranslate(){
		if(isTranslateFinished() || isMyMessage() || message.Type == 2){
			return false;
		}else {
			if(isTranslateable()) {
				return true;
			}else{
				return false;
			}
		}
	}

    protected ChatMessage(int channelType,int sessionId,Chatmessage.message_content _message){
		this.channelType = channelType;
		this.sessionId = sessionId;
        this.message = _message;

        // Runs inside the base constructor, so a subclass override runs before that subclass's own
        // field initializers. The base returns null, which leaves the cache empty.
        String translateCacheString = getMultiLanTextJsonData();
        if(translateCacheString != null){
            try {
				JSONObject jsonObject = new JSONObject(translateCacheString);
				// For an empty object names() gives null, and the exception from its length() is
				// swallowed below. A failure part way through keeps the entries read before it.
				JSONArray jsonArray = jsonObject.names();
				for(int i = 0;i < jsonArray.length(); ++i){
					String key = jsonArray.getString(i);
					String value = jsonObject.getString(key);
					
					translateCache.put(key, value);
				}
			} catch (Exception e) {

			}
        }

		// channel type 1 is the guild channel
		boolean autoTranslate = channelType == 1 ?
				UnityChatPlugin.enableGuildChannelAutoTranslate
				: UnityChatPlugin.enableWorldChannelAutoTranslate;
		// Shown by default only when the source language differs from the user's, auto-translate
		// is on for this channel kind, and the message is not the user's own.
		this.isShowTranslate = !UnityChatPlugin.getUserLanguageForGoogle().equals(getSourceLanguage())
								&& autoTranslate && !isMyMessage();

		// Comes after the cache is seeded, so a message with a stored translation sends no
		// request; otherwise the answer arrives later in onTranslateFinish.
		if(AutoTranslate()){
			translate();
		}
    }
    
    /**
     * Own messages take the name from the local profile, not from the sender record. getSenderId,
     * getSenderServerId and getTitleType read only the sender record.
     */
    public String getName(){
    	if(isMyMessage()){
    		return UnityChatPlugin.myself.Name;
    	}
    	if(message.Sender == null)
    		return "";
    	return message.Sender.Name;
    }
    
    public int getSenderId(){
    	if(message.Sender == null)
    		return 0;
    	return message.Sender.UserId;
    }
    
    public int getSenderServerId(){
    	if(message.Sender == null)
    		return 0;
    	return message.Sender.ServerId;
    }
    
    /**
     * Returns the bubble name of the first skin with Status 1 whose EndTime, in seconds, is still
     * in the future. It returns an empty result when there is no profile or no active skin.
     */
    public String getTitleType2(){

		Common.user_summary mySelf = message.Sender;
		if(isMyMessage()){
			mySelf = UnityChatPlugin.myself;
		}

		if(mySelf == null) return "";
		
		if(mySelf.SkinData != null && mySelf.SkinData.length>0)
			for(int i=0;i<mySelf.SkinData.length;i++){
				if(mySelf.SkinData[i].Status==1 && mySelf.SkinData[i].EndTime > System.currentTimeMillis()/1000){
					return UnityChatPlugin.SkinBubbleName(mySelf.SkinData[i].TypeId);
				}
			}
		return "";
    }
    
    public int getTitleType(){
    	if(message.Sender == null)
    		return -1;
    	return message.Sender.JobTitleType;
    }
    
    /**
     * Job title types 1 to 20 map to drawables p0 to p19 (type 5 gives p4). A missing sender (-1)
     * also gives p0, and any other value, including 0, gives p20.
     */
    public int getTitleTypeImage(Context context){
    	int titleType = getTitleType();
    	switch(titleType){
    	case -1:
    		return Utility.getDrawableId(context, "p0");
    	case 1:
    	case 2:
    	case 3:
    	case 4:
    	case 5:
    	case 6:
    	case 7:
    	case 8:
    	case 9:
    	case 10:
    	case 11:
    	case 12:
    	case 13:
    	case 14:
    	case 15:
    	case 16:
    	case 17:
    	case 18:
    	case 19:
    	case 20:
    		return Utility.getDrawableId(context, "p"+ String.valueOf(getTitleType()-1));
    	default:
    		return Utility.getDrawableId(context, "p20");
    	}
    }
    
    public int getAvatarFrameId(){
    	if(isMyMessage())
    		return UnityChatPlugin.myself.AvatarFrame;
    	
    	if(message.Sender == null)
    		return 0;
    	return message.Sender.AvatarFrame;
    }
    
    
    public String getAvatarUrl(){
    	if(isMyMessage())
    		return UnityChatPlugin.myself.AvatarUrl;
    	
    	if(message.Sender == null)
    		return "";
    	return message.Sender.AvatarUrl;
    }

	/**
	 * Keeps the avatar URL up to the first roleavatar and appends
	 * roleavatar/frame_base_<AvatarFrame>.png; for frame 3, .../roleavatar/x.png becomes
	 * .../roleavatar/frame_base_3.png. It is built even when the frame is 0.
	 */
	public String getAvatarFrameUrl(){
		if(isMyMessage())
			return UnityChatPlugin.myself.AvatarUrl.split("roleavatar")[0]+"roleavatar/frame_base_"+UnityChatPlugin.myself.AvatarFrame+".png";

		if(message.Sender == null)
			return "";
		return message.Sender.AvatarUrl.split("roleavatar")[0]+"roleavatar/frame_base_"+message.Sender.AvatarFrame+".png";
	}
    
    /**
     * Same prefix rule, with frame_graph_, but an AvatarFrame of 0 gives an empty string.
     */
    public String getAvatarGraphUrl(){
    	if(isMyMessage())
    		return UnityChatPlugin.myself.AvatarFrame!=0?UnityChatPlugin.myself.AvatarUrl.split("roleavatar")[0]+"roleavatar/frame_graph_"+UnityChatPlugin.myself.AvatarFrame+".png":"";
    	
    	if(message.Sender == null)
    		return "";
    	return message.Sender.AvatarFrame!=0?message.Sender.AvatarUrl.split("roleavatar")[0]+"roleavatar/frame_graph_"+message.Sender.AvatarFrame+".png":"";
    }
    
    public String getGuildName(){
    	if(isMyMessage())
    		return UnityChatPlugin.myself.GuildBaseName;
    	
    	if(message.Sender == null)
    		return "";
    	return message.Sender.GuildBaseName;
    }
    
    public boolean hasGuild(){
    	if(isMyMessage())
    		return (UnityChatPlugin.myself.GuildId == 0) ? false : true;
    	
    	if(message.Sender == null)
    		return false;
    	return (message.Sender.GuildId == 0) ? false : true;
    }
    
    public int getVipLevel(){
    	if(isMyMessage())
    		return UnityChatPlugin.myself.Vip;
    	
    	if(message.Sender == null)
    		return 0;
    	return message.Sender.Vip;
    }
    
    /**
     * False when either the sender or the local profile is absent, so the getters above then fall
     * back to the sender record.
     */
    public boolean isMyMessage(){
    	if(message.Sender == null) return false;
    	if(UnityChatPlugin.myself == null) return false;
    	return message.Sender.UserId == UnityChatPlugin.myself.UserId;
    }
    
    /**
     * True for own messages and false for others, with both flipped when UnityChatPlugin.arab is
     * set; a missing sender or profile gives false.
     */
    public boolean getSide(){
        if (message.Sender == null) return false;
        if (UnityChatPlugin.myself == null) return false;
        if (message.Sender.UserId == UnityChatPlugin.myself.UserId) return !UnityChatPlugin.arab;
        return UnityChatPlugin.arab;
    }
    
    public abstract CharSequence getText();

	public int getChannelType(){
		return channelType;
	}

	public int getMessageType(){
    	return message.Type;
    }
    
    public long getTime(){
    	return message.CreateTime;
    }
    
    public long getMessageId(){
    	return message.MessageId;
    }

    /**
     * The base keeps no source language and setSourceLanguage does nothing; onTranslateFinish
     * fills it from the first result for subclasses that store one.
     */
    public String getSourceLanguage(){
        return "";
    }

    public void setSourceLanguage(String sourceLanguage){
    }
    
    public String getClientId(){
    	return message.ClientId;
    }
    
    public int getMessageSenderType(){
    	return message.SenderType;
    }
    
    /**
     * Like getTitleType2, but a null name from an active skin makes the loop try the next one; if
     * none is accepted, the last name found is returned.
     */
    public String bubbleName(){
    	Common.user_summary mySelf = message.Sender;
    	if(isMyMessage()){
    		mySelf = UnityChatPlugin.myself;
    	}
    	
    	if(mySelf == null) return "";

		String name = "";

    	if(mySelf.SkinData != null && mySelf.SkinData.length>0)
    		for(int i=0;i<mySelf.SkinData.length;i++){
    			if(mySelf.SkinData[i].Status==1 && mySelf.SkinData[i].EndTime > System.currentTimeMillis()/1000){
					name = UnityChatPlugin.SkinBubbleName(mySelf.SkinData[i].TypeId);
					if(name != null && name != ""){
						return name;
					}
    			}
    		}

    	return name;
    }

    public boolean isTranslateable(){
		return true;
	}
    
    /**
     * A nonzero id makes isAsyncMessageProcessFinish true and puts the message into id order in
     * compareTo.
     */
    public void setMessageId(long sequenceId){
    	message.MessageId = sequenceId;
    }

	/**
	 * 发送消息/翻译消息后发送
	 */
    public void sendMessage(){
    	// For a translateable message with id 0, the check below stays false until every
    	// pre-translation is cached, so the send then comes from onTranslateFinish or the timeout.
    	if(isTranslateable()){
			preTranslate();
		}
		if(isAsyncMessageProcessFinish() && !isSend){
			doSendMessage();
		}
    }

	/**
	 * 判断发送前的异步消息处理（预翻译）是否完成
	 * @return 预翻译语言是否都已缓存
     */
	public boolean isAsyncMessageProcessFinish(){
		boolean asyncTranslateFinish = true;
		//消息ID为0时，需所有预翻译语言都已翻译完成
		if(message.MessageId == 0 && isTranslateable()){
			for(String lang : UnityChatPlugin.preTranslateLanguage){
				asyncTranslateFinish &= translateCache.containsKey(lang);
			}
		}
		return asyncTranslateFinish;
	}

	/**
	 * 实际发送操作
	 */
	protected void doSendMessage(){
		// Setting isSend here is what keeps the timeout and later callbacks from sending again; a
		// subclass override keeps that guard only if this body runs.
		isSend = true;
		translateCallback = null;
	}

	public void setTranslateCallback(MessageTranslateCallback callback){
		translateCallback = callback;
	}

	/**
	 * 发送前提前翻译好内容，超时后直接发送
     */
	protected void preTranslate(){
		for(String lang : UnityChatPlugin.preTranslateLanguage){
			// Uses message id 0 and this object as callback, so each result lands in
			// onTranslateFinish under its target language.
			HttpTask.getInstance().translateTextByGoogle(0, lang, getText().toString(), this);
		}

		// If the translations have not all arrived within 5000 ms the message is sent anyway;
		// after an earlier send, isSend makes this do nothing.
		HttpTask.getInstance().startTimeoutTask(5000, new HttpTask.TimeoutCallback() {
			@Override
			public void onTimeout() {
				if(!isSend){
					doSendMessage();
				}
			}
		});
	}

	/**
	 * 该消息的翻译
     */
	public void translate(){
		// Asks for the user's current language under this message's id; onTranslateFinish caches
		// the answer for getTranslateText.
		String language = UnityChatPlugin.getUserLanguageForGoogle();
		HttpTask.getInstance().translateTextByGoogle(getMessageId(), language, getText().toString(), this);
	}

	public interface MessageTranslateCallback{
		public void onMessageTranslated(ChatMessage message);
	}

	/**
	 * 翻译回调
	 * @param translate：翻译后的文本
	 * @param sourceLanguage：原始语言
	 * @param targetLanguage：目标语言
     */
	@Override
	public void onTranslateFinish(String translate, String sourceLanguage,
			String targetLanguage) {
		// The first result sets the source language if the subclass has none yet.
		String lan = getSourceLanguage();
		if("".equals(lan) || lan == null){
			setSourceLanguage(sourceLanguage);
		}

		translateCache.put(targetLanguage, translate);
        // For own messages, the listener and the send wait until every pre-translate language is
        // cached, so only the last of several results triggers them.
        if(isMyMessage()){
        	if(isAsyncMessageProcessFinish()){
				if(null != translateCallback){
					translateCallback.onMessageTranslated(this);
				}
				if(!isSend){
					doSendMessage();
				}
			}
        }else {
			if(null != translateCallback){
				translateCallback.onMessageTranslated(this);
			}
			translateCallback = null;
        }
	}
	
	public boolean isShowTranslate(){
		return isShowTranslate;
	}
	
	public void setShowTranslate(boolean isShow){
		isShowTranslate = isShow;
	}
	
	/**
	 * Empty until the user's language is cached; the result follows any change of the user's
	 * language setting.
	 */
	public CharSequence getTranslateText(){
		String language = UnityChatPlugin.getUserLanguageForGoogle();
		String text = translateCache.get(language);
		
		return text==null? "":text;
	}
	
	public boolean isTranslateFinished(){
		String language = UnityChatPlugin.getUserLanguageForGoogle();
		return translateCache.containsKey(language);
	}
	
	public String getMultiLanTextJsonData(){
    	return null;
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		String clientId = getClientId();
		long messageId = getMessageId();
		// A ClientId decides the hash, as it decides equality, whatever MessageId the server has
		// assigned since. Without one, the 64-bit MessageId is folded into 32 bits by XOR of its
		// two halves.
		result = prime * result + ((clientId == null) ? 0 : clientId.hashCode());
		temp = (clientId == null) ? messageId : 0;
        result = prime * result + (int)(temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		String clientId = getClientId();
		long messageId = getMessageId();

		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final ChatMessage other = (ChatMessage) obj;
		// Matching non-null ClientIds settle equality at once; when this side has no ClientId, the
		// other must have none either; after that, equal nonzero MessageIds make the two equal.
		if (clientId == null) {
			if (other.message.ClientId != null)
				return false;
		} else if (clientId.equals(other.message.ClientId))
			return true;

        if (messageId != 0 && messageId == other.message.MessageId)
            return true;
		
		return false;
	}

	@Override
	public int compareTo(ChatMessage message) {
        long messageId1 = getMessageId();
        long messageId2 = message.getMessageId();
        
        // Sorts by MessageId, smallest first. Messages with id 0 go after all numbered ones, and
        // two of them compare equal; ids 7 and 0 give -1, so 7 comes first.
        if (messageId1 != 0 && messageId2 != 0) {
            if (messageId1 > messageId2)
                return 1;
            else if (messageId1 < messageId2)
                return -1;
            return 0;
        }
        
        if (messageId1 == 0 && messageId2 == 0)
        	return 0;

        if (messageId1 != 0)
        	return -1;
        
        return 1;
    }

	public static ChatMessage buildFromMessageContent(int channelType, int sessionId, Chatmessage.message_content message){
		// Types 1 and 3 to 7 get their own subclass; any other type, 2 included, becomes
		// ChatMessageText. Each constructor goes through the base constructor, which may start a
		// translation.
		switch(message.Type){
    	case 1:
    		return new ChatMessageVoice(channelType,sessionId,message);
		case 3:
			return new ChatMessagePhoto(channelType,sessionId,message);
		case 4:
			return new ChatMessageMail(channelType,sessionId,message);
		case 5:
			return new ChatMessageCoord(channelType,sessionId,message);
		case 6:
			return new ChatMessageEquip(channelType,sessionId,message);
		case 7:
			return new ChatMessageGeneral(channelType,sessionId,message);
    	}
		return new ChatMessageText(channelType,sessionId,message);
	}
}
