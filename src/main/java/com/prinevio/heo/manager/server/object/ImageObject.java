/*
 * Image id and URL with timestamps; posts, chat messages and event image lists reuse it.
 */
package com.prinevio.heo.manager.server.object;

import java.util.Date;

public class ImageObject {

	public int id;
	public String image_url;
	
	public Date created_at;
	public Date updated_at;

}
