/*
 * Extends the basic user with contact, location, work and school fields, a keyword and an isAdmin
 * flag.
 */
package com.prinevio.heo.manager.server.object;

public class UserDetailObject extends UserObject {

	public String phone;
	public String city;
	public String address;
	public String title;
	public String occupation;
	public String school;
	public String keyword;
	public boolean isAdmin;
	
}
