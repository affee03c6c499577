/*
 * Carries one chat message request as public fields. toString serializes the object to JSON with
 * Gson, which uses the field names as keys.
 */
package com.ixmetec.pushmessage.entity;

import com.google.gson.Gson;

public class MessageRequest {
    public String Title;
    public String Content;
    public int MessageType;
    public String SenderUid;
    public String SenderName;
    public String ReceiverUid;
    public String ReceiverName;
    public String SendTime;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
