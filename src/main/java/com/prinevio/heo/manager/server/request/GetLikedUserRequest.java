/*
 * Meta status plus the users in the likes list, each a detailed user object.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.StatusCodeMessage;
import com.prinevio.heo.manager.server.object.UserDetailObject;

import java.util.ArrayList;

public class GetLikedUserRequest {

	public StatusCodeMessage meta;
	public ArrayList<UserDetailObject> likes;
}
