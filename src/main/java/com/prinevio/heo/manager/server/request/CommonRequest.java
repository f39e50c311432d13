/*
 * Base holder of the meta status, whose isValid accepts codes 200 through 204.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.StatusCodeMessage;

public class CommonRequest {

	public StatusCodeMessage meta;
}
