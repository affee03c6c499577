/*
 * Integer codes for chat message kinds, from Text (1) to Link (6), kept as constants in a plain
 * class.
 */
package com.ixmetec.pushmessage.entity;

/**
 * 聊天消息类型
 */
public class MessageType {
    public static final int Text = 1;
    public static final int Voice = 2;
    public static final int Video = 3;
    public static final int Image = 4;
    public static final int Location = 5;
    public static final int Link = 6;
}
