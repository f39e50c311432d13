/*
 * Meta status, a list of ClubObject entries and a has_more flag; each entry fits DataManger's
 * saveClubObject.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.object.StatusCodeMessage;

import java.util.ArrayList;

public class JoinedClubRequest {

	public StatusCodeMessage meta;
	public ArrayList<ClubObject> clubs;
	public boolean has_more;
}
