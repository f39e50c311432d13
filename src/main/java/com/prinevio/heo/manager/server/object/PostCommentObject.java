/*
 * A comment with its author, whose user.id DataManger compares with the current user.
 */
package com.prinevio.heo.manager.server.object;

import java.util.Date;

public class PostCommentObject {

	public int id;
	public String content;
	public UserDetailObject user;
	
	public Date created_at;
	public Date updated_at;

}
