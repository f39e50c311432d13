/*
 * Meta status plus a list of admin users with their detailed profile fields.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.StatusCodeMessage;
import com.prinevio.heo.manager.server.object.UserDetailObject;

import java.util.ArrayList;

public class GetAdminsRequest {

	public StatusCodeMessage meta;
	public ArrayList<UserDetailObject> admins;
}
