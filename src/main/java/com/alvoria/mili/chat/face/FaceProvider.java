/*
 * Defines a source of face icons, looked up by name or by index, along with each index's encoded
 * string and the number of faces available. A nested enum holds the numeric value each face image
 * type sends to the server, and a nested class offers a static factory that takes a context and a
 * type.
 */
package com.alvoria.mili.chat.face;

import android.content.Context;
import android.graphics.Bitmap;

public interface FaceProvider {

    /**
     * 获取表情名称图标
     */
    Bitmap getFaceIcon(String faceName);

    /**
     * 获取表情图标
     */
    Bitmap getFaceIcon(int num);

    /**
     * 根据下标获取编码
     */
    String getFaceString(int position);

    /**
     * 获取表情数目
     */
    int getFaceCounts();

    enum FaceImageType {
        /**
         * KaiXin
         */
        KAIXIN(1),
        /**
         * Emoji
         */
        EMOJI(2);

        /**
         * Numeric value sent to the server, 1 for KAIXIN and 2 for EMOJI, set by the constructor.
         */
        int serverValue;

        FaceImageType(int value) {
            serverValue = value;
        }

        /**
         * 获取每个表情的服务器传值
         *
         * @return 服务器取得值
         */
        public int getServerValue() {
            return serverValue;
        }

        public static FaceImageType valueOf(int value) {
            return KAIXIN;
        }
    }

    class FaceManager {

        public static FaceProvider getFaceProvider(final Context context, final FaceImageType type) {
            return null;
        }

    }
}
