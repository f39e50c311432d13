/*
 * A conversation with another user, its unread count, last message and timestamps.
 */
package com.prinevio.heo.manager.server.object;

import java.util.Date;

public class ConversationObject {

	public int id;
	public int unread_count;
	public ChatMessageObject last_message;
	public UserDetailObject interlocutor;

	
	public Date created_at;
	public Date updated_at;
}
