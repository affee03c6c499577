/*
 * Builds and parses the backtick-separated text messages of a push protocol. It makes a type 34
 * request for the push server address, and type 36 wakeup (subtype 1) and acknowledgement (subtype
 * 2) messages. It also parses server replies that the caller has already split into string arrays.
 * The class keeps no state, so its static methods can be called in any order.
 */
package com.ixmetec.pushmessage;

import com.ixmetec.pushmessage.entity.NotificationMessage;

import java.util.ArrayList;

public class WakeupMessageHelper {
    // ---------------消息类型--------------
    public static final int TYPE_MISSED_CALL = 1;// 未接来电
    public static final int TYPE_COMING_CALL = 3;// 来电
    public static final int TYPE_OFFHOOK = 4;// 通话
    public static final int TYPE_CALL_MESSAGE = 5;

    public static final int TYPE_YWTZ = 10;// 业务通知
    public static final int TYPE_YTZ = 11;

    public static final int TYPE_MESSAGE = 101; // 文字消息
    public static final int TYPE_V_MESSAGE = 102; //语音消息

    // -----------------------------------------


    public static final int GET_PUSH_IP_AND_PORT = 35;
    public static final int RECEIVE_MESSAGE_FROM_PUSH_SERVER = 37;
    public static final int RECEIVE_MESSAGE_FROM_PUSH_SERVER_ECHO = 1;
    public static final int RECEIVE_MESSAGE_FROM_PUSH_SERVER_NOTIFICATION = 2;
    public static final int RECEIVE_MESSAGE_FROM_PUSH_SERVER_LOGOUT = 3;


    /**
     * 生成获取消息推送 IP 和端口的请求
     *
     * @param uid       用户标识
     * @param pushCount 最大接收消息条数
     * @param maxWaitTime 最大等待时间
     * @return 请求字符串
     */
    public static String getIpAndPort(String uid, int pushCount, int maxWaitTime) {
        // Example: uid "u1", pushCount 5, maxWaitTime 30 gives "34`1`ucall`u1``5`30``". Both empty
        // fields and the trailing separator keep the positions fixed.
        StringBuilder buffer = new StringBuilder(34);
        buffer.append("34`1`ucall`");
        buffer.append(uid).append("`");
        buffer.append("").append("`");
        buffer.append(pushCount).append("`");
        buffer.append(maxWaitTime).append("`");
        buffer.append("").append("`");
        buffer.append("");
        return buffer.toString();
    }

    /**
     * Uses the same layout as the three-argument overload, then adds the sequence number as one
     * more field after the trailing separator. For example, uid "u1", pushCount 5, maxWaitTime 30
     * and sequence 7 give "34`1`ucall`u1``5`30```7".
     */
    public static String getIpAndPort(String uid, int pushCount, int maxWaitTime, long sequence_number) {
        StringBuilder buffer = new StringBuilder(34);
        buffer.append("34`1`ucall`");
        buffer.append(uid).append("`");
        buffer.append("").append("`");
        buffer.append(pushCount).append("`");
        buffer.append(maxWaitTime).append("`");
        buffer.append("").append("`");
        buffer.append("");
        buffer.append("`");
        buffer.append(sequence_number);
        return buffer.toString();
    }


    /**
     * 解析服务器返回的推送 IP 和端口
     */
    public static String[] parseIpAndPort(String[] param) {
        String[] ipPort = null;
        // Returns null unless fields 0 to 8 are there and field 4 is exactly "0". The string
        // comparison runs first, so a non-numeric code never reaches parseInt.
        if (param.length > 8 && param[4].equals("0")) {
            int retCode = Integer.parseInt(param[4]);
            if (retCode == 0) {
                // The result is ordered as field 6, field 7, field 8, then field 5, so field 5
                // moves to the end.
                ipPort = new String[4];
                ipPort[0] = param[6];// 服务端IP
                ipPort[1] = param[7];// 服务端Port
                ipPort[2] = param[8];
                ipPort[3] = param[5];
            }
        }
        return ipPort;
    }


    /**
     * For example, ids "c", "t", "u" and sequence 2 give "36`1`ucall`c`t`u`2`0`", a fixed "0"
     * field followed by a trailing separator.
     */
    public static String getWakeup(String pushConnectId, String token, String user, int sequenceNumber) {
        StringBuilder buffer = new StringBuilder(36);
        buffer.append("36`1`ucall`");
        buffer.append(pushConnectId).append("`");
        buffer.append(token).append("`");
        buffer.append(user).append("`");
        buffer.append(sequenceNumber).append("`");
        buffer.append("0").append("`");
        return buffer.toString();
    }

    /**
     * Returns field 6 as an int, or Integer.MAX_VALUE when the array is null or has fewer than
     * seven fields. A non-numeric field 6 throws NumberFormatException.
     */
    public static int parseWakeup(String[] arg) {
        if (arg != null && arg.length > 6) {
            return Integer.parseInt(arg[6]);
        }

        return Integer.MAX_VALUE;
    }

    public static ArrayList<NotificationMessage> parseNotificationMsg(String[] arg) {
        // The first eight fields are a header, and each group of four after them is sid,
        // availablyDate, type and content. A length of 16 gives two messages, a length of 8 gives
        // an empty list, and a length of 10 gives null. Lengths 4 or 0 also pass the check, with
        // max at -1 or -2, so they return an empty list.
        if ((arg.length - 8) % 4 == 0) {
            int max = (arg.length - 8) / 4;
            ArrayList<NotificationMessage> mArrayList = new ArrayList<NotificationMessage>();
            NotificationMessage msg;
            for (int i = 0; i < max; i++) {
                msg = new NotificationMessage();
                msg.sid = Integer.parseInt(arg[i * 4 + 8 + 0]);
                msg.availablyDate = arg[i * 4 + 8 + 1];
                msg.type = Integer.parseInt(arg[i * 4 + 8 + 2]);
                msg.content = arg[i * 4 + 8 + 3];
                mArrayList.add(msg);
            }
            return mArrayList;
        }
        return null;
    }

    /**
     * For example, batch 3, count 2 and numbers {5, 6} give "36`2`ucall`c`t`u`3`2`5`6". The count
     * is written as passed and is not checked against numbers.length. With null numbers the
     * message ends at the count.
     */
    public static String getAck(String pushConnectId, String token, String user, int batchNumber, int count, int[] numbers) {
        StringBuilder buffer = new StringBuilder(36);
        buffer.append("36`2`ucall`");
        buffer.append(pushConnectId).append("`");
        buffer.append(token).append("`");
        buffer.append(user).append("`");
        buffer.append(batchNumber).append("`");
        buffer.append(count);
        if (numbers != null) {
            for (int i = 0; i < numbers.length; i++) {
                buffer.append("`").append(numbers[i]);
            }
        }
        return buffer.toString();
    }
}
