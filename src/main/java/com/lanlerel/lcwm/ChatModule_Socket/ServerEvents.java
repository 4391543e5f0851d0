/*
 * Names the socket events the chat client exchanges with its server. Each constant carries its
 * exact event string, which often differs from the constant name: chatHistory sends "GetMessages",
 * and timeout is "connect_timeout".
 */
package com.lanlerel.lcwm.ChatModule_Socket;

public enum ServerEvents {
	getHeartbeat("Heartbeat"),
	getMessageResponseFromServer("MessageRes"),
	sendMessageToServer("Message"),
	sendMessageToServerWall("WallMessage"),
	chatHistory("GetMessages"),
	chatWallHistory("GetWallMessages"),
	getChatWallHistory("GetWallMessagesLastM"),
	doubleTick("MessageStatusUpdate"),
	messageAck("MessageAck"),
	acknowledgementHistory("GetMessageAcks"),
	getCurrentTimeStatus("getCurrentTimeStatus"),
	changeOnlineStatus("ChangeOnlineStatus"),
	changeSt("changeSt"),
	changeSt2("changeSt2"),
	typing("typing"),
	broadCastProfile("broadCastProfile"),
	getNotificationText("getNotificationText"),
	rateAgent("rateAgent"),
	makeAgent("makeAgent"),
	broadcastTick("broadcastTick"),
	buyGPcredits("buyGPcredits"),
	sendFormToBecomeAgent("sendFormToBecomeAgent"),
	broadcastRequest("broadcastRequest"),
	sendReport("sendReport"),
	startBroadcastEvent("startBroadcastEvent"),
	sendBroadcastUrlByEmail("sendBroadcastUrlByEmail"),
	connect("connect"),
	disconnect("disconnect"),
	connectError("connect_error"),
	timeout("connect_timeout");

	/**
	 * Use this string, not name(), when emitting or listening, since the two differ for most
	 * constants.
	 */
	public String value;

	ServerEvents(String str) {
		value = str;
	}
}
