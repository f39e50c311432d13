/*
 * Club details, member count, and owner and admin flags; DataManger stores it as JSON and checks
 * is_admin.
 */
package com.prinevio.heo.manager.server.object;

import java.util.Date;

public class ClubObject {

	public int id;
	public String name;
	public String description;
	public String club_image_url;
	
	public int members_count;	
	public boolean is_owner;
	public boolean is_admin;
	
	public Date created_at;
	public Date updated_at;

}
