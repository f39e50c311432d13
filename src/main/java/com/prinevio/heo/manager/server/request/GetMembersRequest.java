/*
 * Meta status plus club members as detailed user objects; SearchClubMembersRequest adds a has_more
 * flag.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.StatusCodeMessage;
import com.prinevio.heo.manager.server.object.UserDetailObject;

import java.util.ArrayList;

public class GetMembersRequest {

	public StatusCodeMessage meta;
	public ArrayList<UserDetailObject> members;
}
