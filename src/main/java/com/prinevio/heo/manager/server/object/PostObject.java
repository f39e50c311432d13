/*
 * A post with type, text, images, author, comment and like counts, and the liked flag; DataManger
 * compares user.id for permission checks.
 */
package com.prinevio.heo.manager.server.object;

import java.util.ArrayList;
import java.util.Date;

public class PostObject {

	public int id;
	public String post_type;
	public String content;
	public int comments_count;
	public int likes_count;
	
	public Date created_at;
	public Date updated_at;
	
	public ArrayList<ImageObject> images;
	public UserDetailObject user;
	
	public boolean liked;
	
}
