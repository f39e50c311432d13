/*
 * An event with venue, dates, attendee and image counts, and the is_attending flag, plus its
 * creator, whose id DataManger compares for permission checks.
 */
package com.prinevio.heo.manager.server.object;

import java.util.Date;

public class EventsObject {

	public int id;
	public String title;
	public String description;
	public String venue;
	public Date start_date;
	public Date end_date;
	public int attendees_count;
	public int images_count;
	
	public boolean is_attending;
	public UserDetailObject user;
	
	public Date created_at;
	public Date updated_at;

}
