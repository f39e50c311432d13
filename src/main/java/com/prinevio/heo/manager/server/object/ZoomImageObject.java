/*
 * Pairs an image id and URL with an event id, all given to the constructor.
 */
package com.prinevio.heo.manager.server.object;

public class ZoomImageObject {
	public int id;
	public int eventId;
	public String imageUrl;
	public ZoomImageObject(int id, int eventId, String imageUrl) {
		this.id = id;
		this.eventId = eventId;
		this.imageUrl = imageUrl;
	}
}
