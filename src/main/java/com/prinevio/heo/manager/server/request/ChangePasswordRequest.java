/*
 * Adds an access token to the common meta status holder.
 */
package com.prinevio.heo.manager.server.request;

public class ChangePasswordRequest extends CommonRequest {

	public String access_token;
}
