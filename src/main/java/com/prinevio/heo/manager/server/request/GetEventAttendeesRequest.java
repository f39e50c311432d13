/*
 * Meta status plus the attendees as detailed user objects, in a list with no has_more flag.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.StatusCodeMessage;
import com.prinevio.heo.manager.server.object.UserDetailObject;

import java.util.ArrayList;

public class GetEventAttendeesRequest {

	public StatusCodeMessage meta;
	public ArrayList<UserDetailObject> attendees;
}
