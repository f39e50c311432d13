/*
 * Meta status plus a single integer id, zero when never set.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.StatusCodeMessage;

public class GetIdRequest {

	public StatusCodeMessage meta;
	public int id;
}
