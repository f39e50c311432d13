/*
 * Extends CommonRequest with the chat and club notification switches.
 */
package com.prinevio.heo.manager.server.request;

public class GetPushSettingRequest extends CommonRequest {

	public boolean receive_chat_notification;
	public boolean receive_club_notification;
}
