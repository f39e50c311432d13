/*
 * Meta status, a list of conversations with unread counts and last messages, and a has_more flag.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.ConversationObject;
import com.prinevio.heo.manager.server.object.StatusCodeMessage;

import java.util.ArrayList;

public class GetConversationRequest {

	public StatusCodeMessage meta;
	public ArrayList<ConversationObject> conversations;
	
	public boolean has_more;
}
