/*
 * Meta status plus one EventsObject with its creator and attendance flag.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.EventsObject;
import com.prinevio.heo.manager.server.object.StatusCodeMessage;

public class GetEventDetailRequest {

	public StatusCodeMessage meta;
	public EventsObject event;
}
