/*
 * A notification with its message, read flag, event and source type, the source id, user and club
 * id, and timestamps.
 */
package com.prinevio.heo.manager.server.object;

import java.util.Date;

public class NotificationObject {

	public int id;
	public int source_id;
	public boolean read;
	public String source_type;
	public String message;
	public String event_type;
	
	public UserDetailObject source_user;
	public int source_club_id;
	
	public Date created_at;
	public Date updated_at;

}
