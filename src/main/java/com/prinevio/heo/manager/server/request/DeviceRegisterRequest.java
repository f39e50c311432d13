/*
 * Meta status plus an access token, without extending CommonRequest.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.StatusCodeMessage;

public class DeviceRegisterRequest {

	public StatusCodeMessage meta;
	public String access_token;
}
