/*
 * Holds one pushed notification: its id, date, type and content.
 */
package com.ixmetec.pushmessage.entity;

/**
 * 推送服务器下发的一条通知消息
 */
public class NotificationMessage {
    public int sid;//消息id，ack时带回
    public String availablyDate;//有效日期
    public int type;//消息类型，102交给监听者
    public String content;//消息内容
}
