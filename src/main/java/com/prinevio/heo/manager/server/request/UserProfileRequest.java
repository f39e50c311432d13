/*
 * Meta status plus one user with the full detail fields of UserDetailObject.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.StatusCodeMessage;
import com.prinevio.heo.manager.server.object.UserDetailObject;

public class UserProfileRequest {

	public StatusCodeMessage meta;
	public UserDetailObject user;
}
