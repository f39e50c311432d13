/*
 * Meta status, a list named messages that holds ConversationObject entries rather than
 * ChatMessageObject, and a has_more flag.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.ConversationObject;
import com.prinevio.heo.manager.server.object.StatusCodeMessage;

import java.util.ArrayList;

public class GetMessageRequest {

	public StatusCodeMessage meta;
	public ArrayList<ConversationObject> messages;
	public boolean has_more;
	
}
