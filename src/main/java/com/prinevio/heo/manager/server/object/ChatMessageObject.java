/*
 * One chat message: its author, text content, an attached image and timestamps.
 */
package com.prinevio.heo.manager.server.object;

import java.util.Date;

public class ChatMessageObject {

	public int id;
	public UserDetailObject user;
	public String content;
	public ImageObject image;
	
	public Date created_at;
	public Date updated_at;

}
