/*
 * Meta status, the basic user and an access token, matching the inputs of saveUserObject and
 * saveAccessToken.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.StatusCodeMessage;
import com.prinevio.heo.manager.server.object.UserObject;

public class SignInRequest {

	public StatusCodeMessage meta;
	public UserObject user;
	public String access_token;
}
