/*
 * Meta status plus the force_update boolean, which is false when never set.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.StatusCodeMessage;

public class ForceUpdateRequest {

	public StatusCodeMessage meta;
	public boolean force_update;
}
