/*
 * Meta status, a list of posts with images and authors, and a has_more flag.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.PostObject;
import com.prinevio.heo.manager.server.object.StatusCodeMessage;

import java.util.ArrayList;

public class GetPostRequest {

	public StatusCodeMessage meta;
	public ArrayList<PostObject> posts;
	public boolean has_more;
}
