/*
 * Meta status, a list of events and a has_more flag, like the post and comment lists.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.EventsObject;
import com.prinevio.heo.manager.server.object.StatusCodeMessage;

import java.util.ArrayList;

public class GetEventsRequest {

	public StatusCodeMessage meta;
	public ArrayList<EventsObject> events;
	
	public boolean has_more;
}
