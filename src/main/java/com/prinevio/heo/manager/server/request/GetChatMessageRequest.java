/*
 * Meta status, a list of chat messages with author and image, and a has_more flag.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.ChatMessageObject;
import com.prinevio.heo.manager.server.object.StatusCodeMessage;

import java.util.ArrayList;

public class GetChatMessageRequest {

	public StatusCodeMessage meta;
	public ArrayList<ChatMessageObject> messages;
	public boolean has_more;
	
}
