/*
 * Plain data holder for one row of a conversation list. Each field is set and read only through
 * its accessor, with no checks, defaults or conversions, so any field left unset reads as null or
 * false.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

/**
 * One row of a conversation: a message (text or sticker) or, with isDate set, a date separator
 * whose label is the day of TS.
 */
public class Chat_Message_item {
    private String senderName;
    private boolean isSelf;
    /**
     * The timestamp is held as text rather than as a number, so any code that orders or groups
     * rows by it must parse it itself.
     */
    private String TS;
    private boolean isclick;
    private boolean isDate;
    private String deliveryStatus;
    private String messageId;
    private String textMessage;
    private String messageType;

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public boolean isSelf() {
        return isSelf;
    }

    public void setIsSelf(boolean isSelf) {
        this.isSelf = isSelf;
    }

    public String getTS() {
        return TS;
    }

    public void setTS(String TS) {
        this.TS = TS;
    }

    public void setIsclick(boolean isclick) {
        this.isclick = isclick;
    }

    public boolean isDate() {
        return isDate;
    }

    public void setIsDate(boolean isDate) {
        this.isDate = isDate;
    }

    public void setDeliveryStatus(String deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getTextMessage() {
        return textMessage;
    }

    public void setTextMessage(String textMessage) {
        this.textMessage = textMessage;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }
}
