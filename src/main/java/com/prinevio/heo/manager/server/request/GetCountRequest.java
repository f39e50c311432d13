/*
 * Meta status plus a single integer count, zero when never set.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.StatusCodeMessage;

public class GetCountRequest {

	public StatusCodeMessage meta;
	public int count;
}
