/*
 * Models one chat entry: an envelope (sender, times, local upload task, delivery status) around a
 * typed Message payload, built either from server JSON or from a Parcel. ChatMessage.parse passes
 * the "message" object to Message.parse. That method picks a subclass by the content "type", lets
 * it read its own fields, and then stamps the id and creation time. Parcelling runs in the other
 * direction: the envelope writes its fields, then the payload writes id, type, createTime and its
 * subclass fields. The Parcel constructor reads them back in exactly that order through
 * Message.readParcelable. Equality uses the server id for received messages and the upload task id
 * for outgoing ones.
 */
package com.alvoria.mili.chat.chatting.engine;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.chat.item.Actor;
import com.alvoria.mili.chat.view.KXURLSpan;
import com.alvoria.mili.chat.view.introview.KXIntroViewHelper;
import com.alvoria.mili.chat.view.introview.KXLinkInfo;
import com.alvoria.mili.commons.richtext.EmojiUtils;
import com.alvoria.mili.commons.richtext.SmileArray;
import com.alvoria.mili.commons.richtext.SmileValue;
import com.alvoria.mili.commons.richtext.SmileyDrawableUtil;
import com.alvoria.mili.util.JsonHelper;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天页面的聊天内容的封装类，包括聊天内容的详细信息<br/>
 * 使用{@link ChatMessage#parse(JSONObject)}解析json数据源
 */
@SuppressLint("ParcelCreator")
public class ChatMessage implements Parcelable {
    /** 聊天消息类型，文本 */
    public static final int TYPE_TEXT = 1;
    /** 聊天消息类型，图片 */
    public static final int TYPE_PIC = 2;
    /** 聊天消息类型，地理位置 */
    public static final int TYPE_LOCATION = 3;
    /** 聊天消息类型，涂鸦 */
    public static final int TYPE_PAINT = 4;
    /** 聊天消息类型，语音 */
    public static final int TYPE_VOICE = 5;
    /** 聊天消息类型，打招呼 */
    public static final int TYPE_HI = 6;
    /** 聊天消息类型，物品 */
    public static final int TYPE_ITEM = 7;
    /** 聊天消息类型，系统消息 */
    public static final int TYPE_SYSTEM_ITEM_NOTICE = 100;

    /** 消息状态信息，发送失败 */
    public static final int STATUS_FAILED = 0;
    /** 消息状态信息，发往服务器成功 */
    public static final int STATUS_SERVER_RECEIVED = 1;
    /** 消息状态信息，对方已读 */
    public static final int STATUS_RECEIVED = 2;
    /** 消息状态信息，己方已读 */
    public static final int STATUS_READ = 3;
    /** 消息状态信息，正在上传文件 */
    public static final int STATUS_UPLOADING = 10;

    /** 本条聊天消息创建的时间 */
    public long ctime = -1;

    /*消息更新时间*/
    public long mtime = -1;

    /** 本条聊天对象的ID */
    public long id = -1;

    /** 聊天内容，文字、图片等信息 */
    public Message msg;

    /**
     * 聊天的用户信息
     */
    public Actor user;

    /**
     * 是否属于我方聊天对象的聊天内容
     */
    public boolean isFromFriend = false;

    /** 标记上传任务的ID号 */
    public long uploadTaskID = -1;

    /** 聊天信息的传输状态，默认发送失败状态 */
    public int status = STATUS_FAILED;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must mirror the Parcel constructor. mtime and status are not written,
        // so a copy rebuilt from the parcel has mtime -1 and STATUS_FAILED.
        dest.writeInt(isFromFriend ? 1 : 0);
        dest.writeLong(ctime);
        dest.writeParcelable(user, flags);
        // Narrowed to int to match the readInt in the constructor, so only the low 32 bits of the
        // task id travel.
        dest.writeInt((int) uploadTaskID);
        // The payload's writeToParcel starts with id and type, which the constructor reads before
        // it picks a subclass. With no payload, the id and a type of 0 are written instead; 0
        // matches no case in readParcelable, so the reader ends up with msg null but keeps the id.
        if (msg != null) {
            msg.writeToParcel(dest, flags);
        } else {
            dest.writeLong(id);
            dest.writeInt(0);
        }
    }

    /**
     * 通过json解析出聊天对象数据信息
     *
     * @param json
     * @return 解析失败返回null <br/>
     * 解析成功对象的ID和创建的时间不能为空，其他的为可选项
     */
    public static ChatMessage parse(JSONObject json) {
        // Returns null only for null input. A JSON object without a usable "message" still yields
        // a ChatMessage whose id and times stay at -1.
        ChatMessage msg = null;
        if (json != null) {
            msg = new ChatMessage();
            JSONObject messageJson = json.optJSONObject("message");
            if (messageJson != null) {
                msg.msg = Message.parse(messageJson);
                if (msg.msg != null) {
                    // createTime is already in milliseconds, because Message.parse multiplies the
                    // seconds by 1000; ctime and mtime both start at that value.
                    msg.mtime = msg.ctime = msg.msg.createTime;
                    msg.id = msg.msg.id;
                }
            }
            if (json.optJSONObject("user") != null) {
                msg.user = Actor.parse(json.optJSONObject("user"));
            }
            // Everything parsed from server JSON is marked as coming from the other side, with no
            // local upload task.
            msg.isFromFriend = true;
            msg.uploadTaskID = -1;
        }
        return msg;
    }

    /**
     * 构造方法
     */
    public ChatMessage() {
    }

    /**
     * 构造方法
     *
     * @param parcel 使用parcel获得对象信息
     */
    public ChatMessage(Parcel parcel) {
        // Reads in the order writeToParcel wrote: flag, ctime, user, task id, then the payload's
        // id and type. The type picks the subclass that reads the rest of the parcel.
        isFromFriend = parcel.readInt() == 1;
        ctime = parcel.readLong();
        user = parcel.readParcelable(Actor.class.getClassLoader());
        uploadTaskID = parcel.readInt();
        id = parcel.readLong();
        int type = parcel.readInt();
        msg = Message.readParcelable(id, type, parcel);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        ChatMessage message = (ChatMessage) o;
        // Received messages are matched by server id and outgoing ones by upload task id, so a
        // received message never equals an outgoing one.
        if (isFromFriend != message.isFromFriend) {
            return false;
        } else if (isFromFriend) {
            return this.id == message.id;
        } else {
            return this.uploadTaskID == message.uploadTaskID;
        }
    }

    @Override
    public int hashCode() {
        int result = 1;
        final int prime = 31;
        // Hashes the same key that equals compares, so equal messages share a hash. For a received
        // message with id 5: 31*1+1231 = 1262, then 31*1262+5 = 39127.
        result = prime * result + (isFromFriend ? 1231 : 1237);
        if (isFromFriend)
            result = prime * result + (int) (id ^ (id >>> 32));
        else
            result = prime * result + (int) uploadTaskID;
        return result;
    }

    /**
     * 聊天内容类
     */
    public static abstract class Message implements Parcelable, Serializable {
        /**
         * 记录消息ID
         */
        public long id = -1;

        /**
         * 记录消息类型
         */
        public int type;

        /**
         * 记录消息创建日期
         */
        public long createTime;

        @Override
        public int describeContents() {
            return 0;
        }

        @SuppressWarnings("null")
		@Override
        public void writeToParcel(Parcel dest, int flags) {
            // id and type come first because the ChatMessage Parcel constructor reads them itself;
            // createTime follows and is read back by readParcel. Subclasses call this before they
            // write their own fields.
            dest.writeLong(id);
            dest.writeInt(type);
            dest.writeLong(createTime);
        }

        /**
         * 获取消息文本内容
         *
         * @return 文字内容或表述当前文字的格式
         */
        public String getMessageContent() {
            // Default for payloads that have no text form; subclasses return their own summary.
            return null;
        }

        /**
         * 抽象方法，各个子类对聊天内容进行解析
         *
         * @param json 源数据信息
         */
        public abstract void parseJson(JSONObject json);

        /**
         * 解析聊天内容，转发为Message对象
         *
         * @param json 源数据信息
         * @return message 聊天的回话信息
         */
        public static Message parse(JSONObject json) {
            if (json == null) {
                return null;
            }

            Message msg = null;
            // message_id and created_at are read from the outer object, while the type and payload
            // come from its "content" child. created_at is in seconds: 1700 becomes 1700000 ms.
            long id = json.optLong("message_id");
            long createTime = json.optLong("created_at") * 1000;

            JSONObject content = json.optJSONObject("content");
            if (content != null) {
                // A missing type defaults to text. An unknown type leaves msg null, and the method
                // then returns null.
                int type = content.optInt("type", TYPE_TEXT);
                switch (type) {
                    case TYPE_TEXT:
                        msg = new TextMessage();
                        msg.parseJson(content);
                        break;
                    case TYPE_PIC:
                        msg = new PictureMessage();
                        msg.parseJson(content);
                        break;
                    case TYPE_LOCATION:
                        msg = new LocationMessage();
                        msg.parseJson(content);
                        break;
                    case TYPE_PAINT:
                        msg = new PaintMessage();
                        msg.parseJson(content);
                        break;
                    case TYPE_VOICE:
                        msg = new VoiceMessage();
                        msg.parseJson(content);
                        break;
                    case TYPE_HI:
                        msg = new HiMessage();
                        msg.parseJson(content);
                        break;
                    case TYPE_ITEM:
                        msg = new ItemMessage();
                        msg.parseJson(content);
                        break;
                    case TYPE_SYSTEM_ITEM_NOTICE:
                        msg = new SysMessageNotice();
                        msg.parseJson(content);
                        break;

                }
            }

            // id and createTime are set after parseJson, so these values replace anything a
            // subclass might have set.
            if (msg != null) {
                msg.id = id;
                msg.createTime = createTime;
            }
            return msg;
        }

        /**
         * 给<b><b>Message</b></b>对象添加所有属性
         *
         * @param parcel 数据存储器
         */
        protected void readParcel(Parcel parcel) {
            // Reads only createTime, because the caller has already read id and type. Each
            // subclass override calls this first and then reads its fields in the same order as
            // its writeToParcel.
            createTime = parcel.readLong();
        }

        /**
         * 通过<b>ID</b>、<b>type</b>、<b>parcel</b>获得相映的文字、图片、位置等数据信息
         *
         * @param id     ID值
         * @param type   聊天内容的类型，圖片，位置等
         * @param parcel 多个不同聊天内容信息的集合
         * @return 聊天消息信息对象
         */
        public static Message readParcelable(long id, int type, Parcel parcel) {
            Message message = null;
            // id arrives as a parameter because it was read ahead of the type. A type with no
            // case, such as the 0 written for a missing payload, returns null without reading any
            // further.
            if (parcel == null) {
                return null;
            }

            switch (type) {
                case TYPE_TEXT:
                    message = new TextMessage();
                    message.readParcel(parcel);
                    break;
                case TYPE_PIC:
                    message = new PictureMessage();
                    message.readParcel(parcel);
                    break;
                case TYPE_PAINT:
                    message = new PaintMessage();
                    message.readParcel(parcel);
                    break;
                case TYPE_LOCATION:
                    message = new LocationMessage();
                    message.readParcel(parcel);
                    break;
                case TYPE_HI:
                    message = new HiMessage();
                    message.readParcel(parcel);
                    break;
                case TYPE_VOICE:
                    message = new VoiceMessage();
                    message.readParcel(parcel);
                    break;
                case TYPE_ITEM:
                    message = new ItemMessage();
                    message.readParcel(parcel);
                    break;
                case TYPE_SYSTEM_ITEM_NOTICE:
                    message = new SysMessageNotice();
                    message.readParcel(parcel);
                    break;
            }

            if (message != null) {
                message.id = id;
            }

            return message;
        }
    }

    /**
     * 物品信息的封装对象
     */
    public static class ItemMessage extends Message {
        /**
         * 封装消息标题
         */
        public String title;
        /**
         * 封装消息描述
         */
        public String desc;
        /**
         * 封装消息url
         */
        public String url;
        /**
         * 封装物品所有者ID
         */
        public long user_id;
        /**
         * 封装物品ID号
         */
        public long object_id;
        /**
         * 封装物品价格
         */
        public int price = 0;

        public ItemMessage() {
            super();
            type = TYPE_ITEM;
        }

        @Override
        public String getMessageContent() {
            // The summary is the "[物品]" tag followed by the title when there is one; a title
            // "Lamp" gives "[物品]Lamp".
            String value = "[物品]";
            if(title!= null && !TextUtils.isEmpty(title)){
                value += title;
            }
            return value;
        }

        @Override
        public void parseJson(JSONObject json) {
            // Fields sit under content.message, with the two ids in its "extra" child. Each getter
            // throws on a missing key, and the exception is only logged. Fields assigned before
            // the failing key keep their new values, and the rest stay unchanged. price is not
            // read here.
            try {
                JSONObject messageObj = json.getJSONObject("message");
                JSONObject extraObj = messageObj.getJSONObject("extra");
                user_id = extraObj.getLong("user_id");
                object_id = extraObj.getLong("object_id");

                url = messageObj.getString("url");
                title = messageObj.getString("title");
                desc = messageObj.getString("desc");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        /**
         * 给<b><b>Message</b></b>对象添加所有属性
         *
         * @param parcel 数据存储器
         */
        protected void readParcel(Parcel parcel) {
            // Must read in the same order that writeToParcel writes: title, desc, url, user_id,
            // object_id, price.
            super.readParcel(parcel);
            title = parcel.readString();
            desc = parcel.readString();
            url = parcel.readString();
            user_id = parcel.readLong();
            object_id = parcel.readLong();
            price = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Null strings are written as empty, so after a round trip they come back as "" rather
            // than null.
            dest.writeString(title == null ? "" : title);
            dest.writeString(desc == null ? "" : desc);
            dest.writeString(url == null ? "" : url);
            dest.writeLong(user_id);
            dest.writeLong(object_id);
            dest.writeInt(price);
        }

    }

    public static class SysMessageNotice extends Message {

        /**
         * Holds the whole content object as JSON text, and getMessageContent returns this same
         * text.
         */
        public String json;

        public SysMessageNotice() {
            super();
            type = TYPE_SYSTEM_ITEM_NOTICE;
        }

        @Override
        public String getMessageContent() {
            // Normalizes null to empty and stores the result, so later reads of the field also see
            // "".
            if (json == null) {
                json = "";
            }
            return json;
        }

        @Override
        public void parseJson(JSONObject json) {
            if (json == null) {
                this.json = "";
            } else {
                this.json = json.toString();
            }
        }

        @Override
        protected void readParcel(Parcel parcel) {
            super.readParcel(parcel);
            json = parcel.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(json == null ? "" : json);
        }
    }

    /**
     * 打招呼信息的封装对象
     */
    public static class HiMessage extends Message {

        public HiMessage() {
            super();
            type = TYPE_HI;
        }

        @Override
        public String getMessageContent() {
            return "[打招呼]";
        }

        /**
         * Hi messages carry no payload: nothing is read from JSON, and only createTime goes
         * through the parcel.
         */
        @Override
        public void parseJson(JSONObject json) {

        }

    }

    /**
     * 文本信息的封装对象
     */
    public static class TextMessage extends Message {
        /**
         * 封装文本内容
         */
        public String message;

        /**
         * Raw content JSON text as received from the server. getSpanString renders from it and
         * falls back to message when it is null or empty.
         */
        public String json;

        /**
         * 设置文本信息类型
         */
        public TextMessage() {
            super();
            type = TYPE_TEXT;
        }

        @Override
        public String getMessageContent() {
            // Returns the raw content JSON text and caches it in message. When json is null (a
            // text just typed, not yet back from the server) it returns the text itself.
            if (json == null) {
                return message == null ? "" : message;
            }
            message = json.toString();
            return message;
        }

        /**
         * Builds styled text from the "message" array of the stored JSON. Plain text is appended
         * as is, each emoji or face entry becomes one placeholder character covered by an
         * ImageSpan, and links get a KXURLSpan over their text. An empty json, as after a parcel
         * round trip where null is written as "", falls back to the plain message.
         */
        public SpannableStringBuilder getSpanString() {

            SpannableStringBuilder builder = new SpannableStringBuilder();
            if (json == null || json.length() == 0) {
                builder.append(message);
            } else {
                try {
                    JSONObject jObject = new JSONObject(json);
                    JSONArray jArray = jObject.optJSONArray("message");
                    for (KXLinkInfo linkInfo : KXIntroViewHelper.parseLinkInfos(jArray)) {
                        if (linkInfo.getType() == KXLinkInfo.TYPE_INT_TEXT) {
                            //文字
                            builder.append(linkInfo.getContent());

                        } else if (linkInfo.getType() == KXLinkInfo.TYPE_INT_EMOJI) {
                            //emoji 表情
                            char content = linkInfo.getContent().charAt(0);
                            // Only the first character of the emoji entry is looked up. A negative
                            // position means no drawable is known, and the entry is dropped.
                            int pos = EmojiUtils.getEmojiPos(content);
                            if (pos >= 0) {
                                Drawable drawable = EmojiUtils.getEmojiRawDrawable(MiliApplication.instance.getResources(), MiliApplication.instance.getPackageName(), pos);
                                // Bounds are set in raw pixels, 24 by 24, with no density scaling.
                                int dpPx = 24;
                                drawable.setBounds(0, 0, dpPx, dpPx);
                                ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                                int start = builder.length();
                                // The placeholder character gives the image span one position to
                                // cover, [start, start+1).
                                builder.append("e");
                                int end = start + 1;
                                builder.setSpan(imageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        } else if (linkInfo.getType() == KXLinkInfo.TYPE_INT_URLLINK) {
                            //链接
                            String content = linkInfo.getContent();
                            // start is taken before appending, so the span covers exactly the link
                            // text; at length 10 with a 5-character link, it covers 10 to 15.
                            int start = builder.length();
                            builder.append(content);
                            KXURLSpan urlSpan = new KXURLSpan(MiliApplication.instance, content);
                            builder.setSpan(urlSpan, start, start + content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        } else if (linkInfo.getType() == KXLinkInfo.TYPE_INT_FACE) {
                            //蘑菇表情
                            if (linkInfo.getContent().length() > 0) {
                                // The face entry's content is matched to a smiley by value, and
                                // its pos selects the drawable. When no drawable comes back,
                                // nothing is appended.
                                SmileValue sv = SmileArray.getSmileByValue(MiliApplication.instance, linkInfo.getContent());

                                Drawable drawable = SmileyDrawableUtil.getSmileDrawable(MiliApplication.instance, 0, 24, sv.pos);
                                if (drawable != null) {
                                    ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                                    int start = builder.length();
                                    builder.append("m");
                                    builder.setSpan(imageSpan, start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while parsing or rendering appends the exception message to what
                    // was already built, instead of throwing.
                    builder.append(e.getLocalizedMessage());
                }
            }
            return builder;
        }

        @Override
        public void parseJson(JSONObject json) {
            // The content object is kept as text, not split into parts; rendering happens later in
            // getSpanString.
            if (json != null)
                this.json = json.toString();
        }

        @Override
        protected void readParcel(Parcel parcel) {
            // Reads message, then json, matching the write order below.
            super.readParcel(parcel);
            message = parcel.readString();
            json = parcel.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Nulls are written as empty strings, which is why getSpanString also treats an empty
            // json as absent.
            dest.writeString(message == null ? "" : message);
            dest.writeString(json == null ? "" : json);
        }

    }

    /**
     * 图片信息的封装对象
     */
    public static class PictureMessage extends Message {
        /**
         * 封装图片宽度
         */
        public int width;
        /**
         * 封装图片长度
         */
        public int height;
        /**
         * 封装图片地址
         */
        public String imgUrl;

        /**
         * 设置图片信息类型
         */
        public PictureMessage() {
            super();
            type = TYPE_PIC;
        }

        @Override
        public String getMessageContent() {
            return "[图片]";
        }

        @Override
        public void parseJson(JSONObject json) {
            if (json != null) {
                // Only the first attachment is used. Missing width or height gives 0 and a missing
                // imgstr gives an empty string; with no attachments, the fields stay unchanged.
                JSONArray array = json.optJSONArray("attachments");
                if (array != null && array.length() > 0) {
                    JSONObject obj = array.optJSONObject(0);
                    if (obj != null) {
                        width = obj.optInt("width");
                        height = obj.optInt("height");
                        imgUrl = obj.optString("imgstr");
                    }
                }
            }
        }

        @Override
        protected void readParcel(Parcel parcel) {
            super.readParcel(parcel);
            width = parcel.readInt();
            height = parcel.readInt();
            imgUrl = parcel.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(width);
            dest.writeInt(height);
            // Unlike the other strings in this file, imgUrl is written as is, so a null reads back
            // as null.
            dest.writeString(imgUrl);
        }

    }

    /**
     * 涂鸦功能封装的聊天信息
     */
    public static class PaintMessage extends PictureMessage {
        /**
         * 设置涂鸦信息类型
         */
        public PaintMessage() {
            // Reuses the picture parsing and parcel layout; only the type and the summary differ.
            // type is set after super(), so TYPE_PAINT replaces TYPE_PIC.
            super();
            type = TYPE_PAINT;
        }

        @Override
        public String getMessageContent() {
            return "[涂鸦]";
        }
    }

    /**
     * 定位功能封装的聊天信息
     */
    public static class LocationMessage extends Message {
        /**
         * 封装位置坐标X
         */
        public double x;
        /**
         * 封装位置坐标Y
         */
        public double y;
        /**
         * 封装位置文件信息
         */
        public String address;

        /**
         * 设置位置定位信息类型
         */
        public LocationMessage() {
            super();
            type = TYPE_LOCATION;
        }

        @Override
        public String getMessageContent() {
            return "[位置]";
        }

        @Override
        public void parseJson(JSONObject json) {
            if (json != null) {
                JSONArray array = json.optJSONArray("attachments");
                if (array != null && array.length() > 0) {
                    JSONObject obj = array.optJSONObject(0);
                    if (obj != null) {
                        // optDouble yields NaN when a coordinate is missing, and address defaults
                        // to an empty string.
                        x = obj.optDouble("x");
                        y = obj.optDouble("y");
                        address = obj.optString("address");
                    }
                }
            }
        }

        @Override
        protected void readParcel(Parcel parcel) {
            super.readParcel(parcel);
            x = parcel.readDouble();
            y = parcel.readDouble();
            address = parcel.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeDouble(x);
            dest.writeDouble(y);
            dest.writeString(address == null ? "" : address);
        }
    }

    /**
     * 语音功能封装的聊天信息
     */
    public static class VoiceMessage extends Message {
        /**
         * 封装语音文件
         */
        public String json; // 接口返回的原始数据
        /**
         * 封装语音保存路径
         */
        public String filePath;
        /**
         * 封装语音时长
         */
        public long lastTime;
        /**
         * 封装语音路径
         */
        public String url;

        public VoiceMessage() {
            super();
            type = TYPE_VOICE;
        }

        @Override
        public String getMessageContent() {
            return "[语音]";
        }

        /**
         * 获得录音时长
         *
         * @return 语音时长
         */
        public long getDurationFromJson() {
            // Parses the stored JSON again on every call and caches play_time from the first
            // attachment in lastTime, with 1 as the default when the key is absent. Without json
            // or an attachment, it returns the current lastTime.
            if (json != null) {
                Object jo = JsonHelper.parse(json);
                Object ja = JsonHelper.getJsonForKey(jo, "attachments");
                Object o = JsonHelper.getJsonForIndex(ja, 0);
                if (o != null) {
                    lastTime = JsonHelper.getLongForKey(o, "play_time", 1);
                }
            }

            return lastTime;
        }

        /**
         * 获得语音下载路径
         *
         * @return 需要本地音频文件显示本地路径否则显示下载路径
         */
        public String getUrlFromJson() {
            // When there is json and a first attachment, its filestr is returned and cached in
            // url, even if it is null. The local filePath is returned only when json or the
            // attachment is missing.
            String value = null;
            if (json != null) {
                Object jo = JsonHelper.parse(json);
                Object ja = JsonHelper.getJsonForKey(jo, "attachments");
                Object o = JsonHelper.getJsonForIndex(ja, 0);
                if (o != null) {
                    url = JsonHelper.getStrForKey(o, "filestr", null);
                    value = url;
                } else {
                    value = filePath;
                }
            } else {
                value = filePath;
            }
            return value;
        }

        @Override
        public void parseJson(JSONObject json) {
            // Null content stores "" and leaves the duration and url as they were. Otherwise the
            // text is kept for later, and play_time (default 1) and filestr are read at once from
            // the first attachment.
            if (json == null) {
                this.json = "";
            } else {
                this.json = json.toString();

                Object array = JsonHelper.getJsonForKey(json, "attachments");

                Object o = JsonHelper.getJsonForIndex(array, 0);
                lastTime = JsonHelper.getLongForKey(o, "play_time", 1);
                url = JsonHelper.getStrForKey(o, "filestr", null);
            }
        }

        @Override
        protected void readParcel(Parcel parcel) {
            super.readParcel(parcel);
            json = parcel.readString();
            filePath = parcel.readString();
            lastTime = parcel.readLong();
            url = parcel.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(json == null ? "" : json);
            dest.writeString(filePath == null ? "" : filePath);
            // Non-positive durations are written as 0.
            dest.writeLong(lastTime <= 0 ? 0 : lastTime);
            dest.writeString(url == null ? "" : url);
        }

    }

    /**
     * Rebuilds each entry through the Parcel constructor, which hands the payload to
     * Message.readParcelable.
     */
    public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };
}
