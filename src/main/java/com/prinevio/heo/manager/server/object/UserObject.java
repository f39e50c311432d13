/*
 * Basic user identity; its id is what DataManger's ownership checks compare.
 */
package com.prinevio.heo.manager.server.object;

public class UserObject {

	public int id;
	public String name;
	public String email;
	public String profile_image_url;
}
