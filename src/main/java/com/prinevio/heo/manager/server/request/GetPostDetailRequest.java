/*
 * Meta status plus one PostObject with its images, author and liked flag.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.PostObject;
import com.prinevio.heo.manager.server.object.StatusCodeMessage;

public class GetPostDetailRequest {

	public StatusCodeMessage meta;
	public PostObject post;
}
