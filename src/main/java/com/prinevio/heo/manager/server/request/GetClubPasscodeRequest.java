/*
 * Meta status plus the club passcode as a string.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.StatusCodeMessage;

public class GetClubPasscodeRequest {

	public StatusCodeMessage meta;
	public String passcode;
}
