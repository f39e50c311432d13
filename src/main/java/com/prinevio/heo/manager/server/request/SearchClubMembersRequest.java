/*
 * Meta status, a has_more flag and a list of members as detailed user objects, unlike
 * GetMembersRequest, which has no flag.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.StatusCodeMessage;
import com.prinevio.heo.manager.server.object.UserDetailObject;

import java.util.ArrayList;

public class SearchClubMembersRequest {

	public StatusCodeMessage meta;
	public boolean has_more;
	public ArrayList<UserDetailObject> members;
}
