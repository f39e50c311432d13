/*
 * Keeps the signed-in session in memory and mirrors it into a private SharedPreferences file named
 * HEO.app. It stores an access token, a push registration id, and the current user and club as
 * Gson JSON strings. Construction loads all four values once. Each save method then sets the
 * public field first and commits the matching key, so memory and storage stay in step. Clearing
 * the session or changing the club sends a broadcast afterwards, so listeners see the updated
 * fields.
 */
package com.prinevio.heo.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.prinevio.heo.base.HEOApplication;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.object.EventsObject;
import com.prinevio.heo.manager.server.object.PostCommentObject;
import com.prinevio.heo.manager.server.object.PostObject;
import com.prinevio.heo.manager.server.object.UserObject;
import com.prinevio.heo.util.Constant;

public class DataManger {
	
	/**
	 * Preference keys. Each value is read in load and written or removed by the matching save,
	 * clear or leave method.
	 */
	private static String HEO_ACCESS_TOKEN = "heo.access_token";
	private static String HEO_USER_OBJECT = "heo.current_user";
	private static String HEO_CLUB_OBJECT = "heo.current_club";
	private static String HEO_GCM_TOKEN = "heo.gcm_token";
	
	private static DataManger instance = null;
	
	/**
	 * Creates the instance lazily on the first call, which triggers load from preferences.
	 */
	public static DataManger getInstance() {
		if(instance == null) {
			instance = new DataManger();
		}
		return instance;
	}
	
	public DataManger() {
		load();
	}
	
	public String accessToken;
	public UserObject currentUser;
	public ClubObject currentClub;
	public String regId;
	
	/**
	 * Logged in means a non-empty token. Both null (after clearAllData) and the empty default from
	 * load count as logged out.
	 */
	public boolean isLogin() {
		return (!TextUtils.isEmpty(accessToken));
	}
	
	public boolean hasSelectedClub() {
		return (currentClub != null);
	}
	
	/**
	 * Returns -1 when no club is selected.
	 */
	public int getSelectedClubId() {
		return (currentClub != null) ? currentClub.id : -1;
	}
	
	private SharedPreferences getSharedPreferences() {
		return HEOApplication.getContext().getSharedPreferences("HEO.app", Context.MODE_PRIVATE);
	}
	
	/**
	 * A club admin may act on any comment; otherwise only its author may, matched by user id
	 * against currentUser, which must then be non-null. The two overloads below apply the same
	 * rule to posts and events.
	 */
	public boolean checkIsMySelfOrAdmin(ClubObject clubObject, PostCommentObject commentObject) {
		return (clubObject.is_admin || commentObject.user.id == currentUser.id);
	}
	
	public boolean checkIsMySelfOrAdmin(ClubObject clubObject, PostObject postObject) {
		return (clubObject.is_admin || postObject.user.id == currentUser.id);
	}
	
	public boolean checkIsMySelfOrAdmin(ClubObject clubObject, EventsObject eventObject) {
		return (clubObject.is_admin || eventObject.user.id == currentUser.id);
	}
	
	/**
	 * Missing keys come back as the empty string, so an absent user or club leaves the field null
	 * instead of parsing empty JSON.
	 */
	private void load() {
		SharedPreferences pref = getSharedPreferences();
		accessToken = pref.getString(HEO_ACCESS_TOKEN, "");
		regId = pref.getString(HEO_GCM_TOKEN, "");
		
		String userString = pref.getString(HEO_USER_OBJECT, "");
		if(!TextUtils.isEmpty(userString)) {
			Gson gson = new Gson();
			currentUser = gson.fromJson(userString, UserObject.class);
		}
		
		String clubString = pref.getString(HEO_CLUB_OBJECT, "");
		if(!TextUtils.isEmpty(clubString)) {
			Gson gson = new Gson();
			currentClub = gson.fromJson(clubString, ClubObject.class);
		}
	}
	
	/**
	 * regId and its stored key are neither cleared nor removed, so the push token survives logout.
	 */
	public void clearAllData() {
		accessToken = null;
		currentUser = null;
		currentClub = null;
		
		SharedPreferences pref = getSharedPreferences();
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(HEO_ACCESS_TOKEN);
		editor.remove(HEO_USER_OBJECT);
		editor.remove(HEO_CLUB_OBJECT);
		editor.commit();
		
		HEOApplication.getContext().sendBroadcast(new Intent(Constant.RELOAD_USER_OBJECT));
	}
	
	public void saveGCMToken(String token) {
		regId = token;
		SharedPreferences pref = getSharedPreferences();
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(HEO_GCM_TOKEN, regId);
		editor.commit();
	}
	
	public void saveAccessToken(String token) {
		accessToken = token;
		SharedPreferences pref = getSharedPreferences();
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(HEO_ACCESS_TOKEN, token);
		editor.commit();
	}
	
	public void saveUserObject(UserObject user) {
		currentUser = user;
		SharedPreferences pref = getSharedPreferences();
		SharedPreferences.Editor editor = pref.edit();
		Gson gson =  new Gson();
		editor.putString(HEO_USER_OBJECT, gson.toJson(user));
		editor.commit();
	}
	
	public void saveClubObject(ClubObject clubObject) {
		currentClub = clubObject;
		SharedPreferences pref = getSharedPreferences();
		SharedPreferences.Editor editor = pref.edit();
		Gson gson =  new Gson();
		editor.putString(HEO_CLUB_OBJECT, gson.toJson(clubObject));
		editor.commit();
		
		HEOApplication.getContext().sendBroadcast(new Intent(Constant.RELOAD_CURRENT_CLUB_OBJECT));
	}
	
	public void leaveGroup() {
		currentClub = null;
		SharedPreferences pref = getSharedPreferences();
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(HEO_CLUB_OBJECT);
		editor.commit();
		
		HEOApplication.getContext().sendBroadcast(new Intent(Constant.RELOAD_CURRENT_CLUB_OBJECT));
	}
}
