/*
 * Meta status, a list of notifications with source user and club id, and a has_more flag.
 */
package com.prinevio.heo.manager.server.request;

import com.prinevio.heo.manager.server.object.NotificationObject;
import com.prinevio.heo.manager.server.object.StatusCodeMessage;

import java.util.ArrayList;

public class GetNotificationRequest {

	public StatusCodeMessage meta;
	public ArrayList<NotificationObject> notifications;
	
	public boolean has_more;
}
