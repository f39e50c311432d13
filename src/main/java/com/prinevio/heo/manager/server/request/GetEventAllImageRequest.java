/*
 * Meta status plus a list of ImageObject entries, with no has_more flag, unlike the event and post
 * lists.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.ImageObject;
import com.prinevio.heo.manager.server.object.StatusCodeMessage;

import java.util.ArrayList;

public class GetEventAllImageRequest {

	public StatusCodeMessage meta;
	public ArrayList<ImageObject> images;
}
