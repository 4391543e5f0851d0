/*
 * A plain holder for one chat-list row; it does no checks or conversions.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

/**
 * One row of the chat list: the receiver, the chat document and the last (or newest unread)
 * message with its time and unread count.
 */
public class ChatList_Chat_Item {
    private String receiverUid;
    private String receiverName;
    private String receiverImageUrl;
    private String documentId;
    private String newMessage;
    private String newMessageTime;
    /**
     * Kept as text, not as a number.
     */
    private String newMessageCount;
    /**
     * Set through sethasNewMessage, apart from the count; nothing in this class keeps the two
     * values in step.
     */
    private boolean hasNewMessage;

    public String getReceiverUid() {
        return receiverUid;
    }

    public void setReceiverUid(String receiverUid) {
        this.receiverUid = receiverUid;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getReceiverImageUrl() {
        return receiverImageUrl;
    }

    public void setReceiverImageUrl(String receiverImageUrl) {
        this.receiverImageUrl = receiverImageUrl;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getNewMessage() {
        return newMessage;
    }

    public void setNewMessage(String newMessage) {
        this.newMessage = newMessage;
    }

    public String getNewMessageTime() {
        return newMessageTime;
    }

    public void setNewMessageTime(String newMessageTime) {
        this.newMessageTime = newMessageTime;
    }

    public String getNewMessageCount() {
        return newMessageCount;
    }

    public void setNewMessageCount(String newMessageCount) {
        this.newMessageCount = newMessageCount;
    }

    public boolean hasNewMessage() {
        return hasNewMessage;
    }

    public void sethasNewMessage(boolean hasNewMessage) {
        this.hasNewMessage = hasNewMessage;
    }
}
