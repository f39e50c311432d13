/*
 * Meta status, a list of post comments and a has_more flag, the same shape as the post and event
 * lists.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.PostCommentObject;
import com.prinevio.heo.manager.server.object.StatusCodeMessage;

import java.util.ArrayList;

public class GetAllCommentRequest {

	public StatusCodeMessage meta;
	public ArrayList<PostCommentObject> comments;
	
	public boolean has_more;
}
