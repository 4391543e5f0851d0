package com.lanlerel.lcwm.ChatModule_Socket;

/**
 * One image or video of a chat: its message type, its path or address, and whether the user sent
 * it (a sent video is thumbnailed from its local file).
 */
public class Media_History_Item {
    private String messageType;
    private String message;
    private boolean isSelf;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSelf() {
        return isSelf;
    }

    public void setIsSelf(boolean isSelf) {
        this.isSelf = isSelf;
    }

    /**
     * Type 2 is a video; type 1 and types 100 to 199 are images.
     */
    public boolean isVideo() {
        return "2".equals(messageType);
    }
}
