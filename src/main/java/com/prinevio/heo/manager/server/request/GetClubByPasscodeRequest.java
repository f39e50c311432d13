/*
 * Meta status plus one ClubObject, the type DataManger saves as the current club.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.object.StatusCodeMessage;

public class GetClubByPasscodeRequest {

	public StatusCodeMessage meta;
	public ClubObject club;
}
