/*
 * Wraps every REST call the app makes to its club server. Each public method fills an endpoint
 * path template, collects form or query parameters, and builds a MyRequest with the class the
 * reply should decode into. It then runs that request as GET, POST, PUT or DELETE. MyRequest turns
 * the reply body into that class with Gson and hands it to the caller's OnFetchCompleteListener.
 * Two static HTTP clients are shared by every instance, and getClient chooses between them per
 * calling thread. The access token from DataManger becomes a header only when the constructor or
 * updateHeader runs, so a token stored later reaches requests only after updateHeader is called
 * again.
 */
package com.prinevio.heo.manager.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.prinevio.heo.R;
import com.prinevio.heo.base.HEOApplication;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.request.ChangePasswordRequest;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.manager.server.request.DeviceRegisterRequest;
import com.prinevio.heo.manager.server.request.ForceUpdateRequest;
import com.prinevio.heo.manager.server.request.GetAdminsRequest;
import com.prinevio.heo.manager.server.request.GetAllCommentRequest;
import com.prinevio.heo.manager.server.request.GetChatMessageRequest;
import com.prinevio.heo.manager.server.request.GetClubByPasscodeRequest;
import com.prinevio.heo.manager.server.request.GetClubPasscodeRequest;
import com.prinevio.heo.manager.server.request.GetConversationRequest;
import com.prinevio.heo.manager.server.request.GetCountRequest;
import com.prinevio.heo.manager.server.request.GetEventAllImageRequest;
import com.prinevio.heo.manager.server.request.GetEventAttendeesRequest;
import com.prinevio.heo.manager.server.request.GetEventDetailRequest;
import com.prinevio.heo.manager.server.request.GetEventsRequest;
import com.prinevio.heo.manager.server.request.GetIdRequest;
import com.prinevio.heo.manager.server.request.GetLikedUserRequest;
import com.prinevio.heo.manager.server.request.GetMembersRequest;
import com.prinevio.heo.manager.server.request.GetNotificationRequest;
import com.prinevio.heo.manager.server.request.GetPostDetailRequest;
import com.prinevio.heo.manager.server.request.GetPostRequest;
import com.prinevio.heo.manager.server.request.GetPushSettingRequest;
import com.prinevio.heo.manager.server.request.JoinedClubRequest;
import com.prinevio.heo.manager.server.request.SearchClubMembersRequest;
import com.prinevio.heo.manager.server.request.SignInRequest;
import com.prinevio.heo.manager.server.request.UserProfileRequest;
import com.prinevio.heo.util.Utility;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONArray;

/**
 * Holds one base address and one path template per endpoint. Callers share one instance through
 * getInstance, and requests go out through the two static clients below.
 */
public class HEOServer {
    /**
     * Created lazily by getInstance on the first call and then reused.
     */
    private static HEOServer instance = null;
    /**
     * Blocking client: the request runs on the calling thread and its callbacks fire before the
     * call returns. getClient uses it on threads without a Looper. Being static, its headers and
     * timeout are shared by all instances.
     */
    public static AsyncHttpClient syncClient = new SyncHttpClient();
    /**
     * Non-blocking client whose callbacks are posted back through the calling thread's Looper. The
     * false argument leaves the library's NoHttpResponse workaround off, and 80 and 443 are its
     * HTTP and HTTPS ports.
     */
    public static AsyncHttpClient asyncClient = new AsyncHttpClient(false, 80, 443);

    /**
     * Taken from the heo.server.url system property, with the built-in address as the fallback.
     * Every path below is appended without a separator, so the base must end with a slash: base
     * plus clubs/joined gives the joined-clubs address.
     */
    private String BaseURL = System.getProperty("heo.server.url", "https://api.service.example/v1/");
    private String checkUpdateAPI = "app/force_update";

    /**
     * Account paths are fixed strings with no placeholders and are appended to BaseURL unchanged.
     */
    private String signUpAPI = "users/sign_up";
    private String signInAPI = "users/sign_in";
    private String signOutAPI = "users/sign_out";
    private String forgetPasswordAPI = "users/forgot_password";
    private String resendActivationEmailAPI = "users/resend_activation_email";
    private String registerDeviceAPI = "users/register_device";
    private String userProfileAPI = "users/profile";
    private String changePasswordAPI = "users/password";

    private String getClubsAPI = "clubs";
    /**
     * Templates with %d are filled by String.format with integer ids in the order given. For
     * example, clubs/%d/posts/%d with club 7 and post 12 becomes clubs/7/posts/12.
     */
    private String getClubPasscodeAPI = "clubs/%d/passcode";
    private String getClubDetailAPI = "clubs/%d";
    private String getJoinedClubAPI = "clubs/joined";
    private String getClubByPasscodeAPI = "clubs/passcode";
    private String joinClubAPI = "clubs/%d/join";
    private String leaveClubAPI = "clubs/%d/leave";
    private String editClubAPI = "clubs/%d";
    private String deleteClubAPI = "clubs/%d";
    private String getMembersAPI = "clubs/%d/members";
    private String getAdminsAPI = "clubs/%d/admins";
    private String searchMembersAPI = "clubs/%d/members/search";
    private String removeMembersAPI = "clubs/%d/members/%d";
    private String assignAdminAPI = "clubs/%d/admins/add";
    private String removeAdminAPI = "clubs/%d/admins/remove";
    private String createPostAPI = "clubs/%d/posts";
    private String getAllPostsAPI = "clubs/%d/posts";
    private String getAllOfficialPostsAPI = "clubs/%d/posts/official";
    /**
     * Shared by fetchPostDetail, which sends GET, and removePost, which sends DELETE; the HTTP
     * verb, not the path, selects the action.
     */
    private String postDetailAPI = "clubs/%d/posts/%d";
    /**
     * The three like paths are the same string. getLikedUser reads the likers with GET, likePost
     * adds a like with POST, and unlikePost removes it with DELETE.
     */
    private String getLikesUserAPI = "clubs/%d/posts/%d/like";
    private String likePostAPI = "clubs/%d/posts/%d/like";
    private String unLikePostAPI = "clubs/%d/posts/%d/like";
    private String complainPostAPI = "clubs/%d/posts/%d/complain";
    private String createCommentAPI = "clubs/%d/posts/%d/comments";
    private String getAllCommentAPI = "clubs/%d/posts/%d/comments";
    private String removeCommentAPI = "clubs/%d/posts/%d/comments/%d";
    private String createEventAPI = "clubs/%d/events";
    private String editEventAPI = "clubs/%d/events/%d";
    private String getFutureEventsAPI = "clubs/%d/events/future";
    private String getPastEventsAPI = "clubs/%d/events/past";
    private String getEventDetailsAPI = "clubs/%d/events/%d";
    private String joinEventAPI = "clubs/%d/events/%d/join";
    private String leaveEventAPI = "clubs/%d/events/%d/leave";
    private String deleteEventAPI = "clubs/%d/events/%d";
    private String getEventAttendeesAPI = "clubs/%d/events/%d/attendees";
    private String getAllImagesAPI = "clubs/%d/events/%d/images";
    private String createEventImageAPI = "clubs/%d/events/%d/images";
    private String deleteEventImageAPI = "clubs/%d/events/%d/images/%d";

    private String createConversationAPI = "conversations";
    private String getConversationsAPI = "conversations";
    private String sendMessageAPI = "conversations/%d/messages";
    private String getMessageAPI = "conversations/%d/messages";

    private String getNotificationsAPI = "notifications";
    private String getUnreadChatMessageCountAPI = "notifications/chat_count";
    private String resetUnreadChatMessageCountAPI = "notifications/reset_chat_count";
    private String getUnreadNotificationsCountAPI = "notifications/notifications_count";
    private String resetUnreadNotificationsCountAPI = "notifications/reset_notifications_count";

    private String pushSettingAPI = "settings";

    /**
     * Sets a 60000 ms timeout on both static clients and adds the token header if one is stored.
     * Because the clients are static, each construction applies this again to the same two client
     * objects.
     */
    public HEOServer() {
        syncClient.setTimeout(60000);
        asyncClient.setTimeout(60000);
        this.updateHeader();
    }

    /**
     * Lazy singleton: the first call constructs the server, which runs the timeout and header
     * setup, and later calls return that same object.
     */
    public static HEOServer getInstance() {
        if (instance == null) {
            instance = new HEOServer();
        }

        return instance;
    }

    /**
     * Copies DataManger's current access token into the X-Access-Token header of both clients,
     * which then send it with every later request. When no token is stored, neither client is
     * touched. Call it again after a new token is stored, since nothing else here refreshes the
     * header.
     */
    public void updateHeader() {
        if (DataManger.getInstance().accessToken != null) {
            syncClient.addHeader("X-Access-Token", DataManger.getInstance().accessToken);
            asyncClient.addHeader("X-Access-Token", DataManger.getInstance().accessToken);
        }
    }

    /**
     * The async client delivers results through the current thread's Looper, so a thread without
     * one gets the blocking client, whose callbacks run before the request call returns. The main
     * thread and other Looper threads get the async client, and their callbacks arrive later on
     * that same thread.
     */
    private static AsyncHttpClient getClient() {
        if (Looper.myLooper() == null)
            return syncClient;
        return asyncClient;
    }

    /**
     * True when ConnectivityManager reports any active network, false when it returns none.
     * MyRequest uses this to report the offline state early.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) HEOApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    /**
     * Bundles one call: the address, the parameters, the caller's listener, the reply type, and a
     * response handler built in the constructor. Each public API method creates a fresh instance
     * and calls one execute method on it. The execute method sends the call through the client
     * that getClient picks for the current thread.
     */
    private class MyRequest<T> {
        /**
         * Target type for Gson. API methods pass the reply class, for example CommonRequest.class,
         * so both callbacks decode into T.
         */
        private Type token;
        private String urlString;
        private RequestParams params;
        private OnFetchCompleteListener<T> completeListener;

        private AsyncHttpResponseHandler responseHandler;

        /**
         * The listener and params may be null: every listener call below is null-checked, and a
         * null params object sends no parameters.
         */
        public MyRequest(String url, RequestParams p, OnFetchCompleteListener<T> handle, Type typeToken) {
            this.token = typeToken;
            this.urlString = url;
            this.params = p;
            this.completeListener = handle;

            // With no active network, the listener gets the localized please-connect message right
            // away, before any execute method is called. A null listener skips this.
            if (!isNetworkConnected() && completeListener != null) {
                completeListener.onFetchFail(HEOApplication.getContext().getString(R.string.please_connect_to_network));
            }

            // One handler per request. It closes over token and completeListener, so the success
            // path and the failure path decode into the same T and notify the same listener.
            this.responseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The body bytes are decoded with the platform default charset and parsed as
                    // JSON into token's type. Gson returns null for an empty body, so
                    // onFetchComplete can receive null.
                    String string = new String(responseBody);

                    Gson gson = new Gson();
                    T message = gson.fromJson(string, token);

                    if (completeListener != null) {
                        completeListener.onFetchComplete(message);
                    }
                }

                // Error responses are parsed into the same type as successes and passed to
                // onFetchComplete. Callers must tell server-side failures apart by the content of
                // the parsed object. Only a failure without a readable body goes to onFetchFail.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        // responseBody can be null when no response arrived. The exception that
                        // follows is caught below and reported as the error's message.
                        String string = new String(responseBody);

                        Gson gson = new Gson();
                        T object = gson.fromJson(string, token);

                        if (completeListener != null) {
                            completeListener.onFetchComplete(object);
                        }
                    } catch (Exception e) {
                        if (completeListener != null) {
                            // Uses the error's message when there is one. With no error, or an
                            // error whose message is null, the localized please-connect string is
                            // used. Example: a null body with an exception whose message is null
                            // reports please-connect.
                            String message = error != null ? error.getMessage() : null;
                            completeListener.onFetchFail(message != null ? message : HEOApplication.getContext().getString(R.string.please_connect_to_network));
                        }
                    }
                }
            };
        }

        /**
         * GET sends params as a URL query string; with null params the bare address is requested.
         */
        public void executeGetRequest() {
            HEOServer.getClient().get(this.urlString, this.params, this.responseHandler);
        }

        /**
         * POST and PUT below send params in the request body.
         */
        public void executePostRequest() {
            HEOServer.getClient().post(this.urlString, this.params, this.responseHandler);
        }

        public void executePutRequest() {
            HEOServer.getClient().put(this.urlString, this.params, this.responseHandler);
        }

        /**
         * Uses the delete overload that accepts params. The context and extra headers are null, so
         * only client-wide headers, such as the access token, go out, and params travel in the
         * query string.
         */
        public void executeDeleteRequest() {
            HEOServer.getClient().delete(null, this.urlString, null, this.params, this.responseHandler);
        }
    }

    /**
     * onFetchFail is raised when offline, by registerDevice when regId is empty, and for a failed
     * request without a readable body. Parsed server replies, including errors, arrive through
     * onFetchComplete.
     */
    public interface OnFetchCompleteListener<T> {
        /**
         * object can be null when the reply body was empty, because Gson yields null for empty
         * input.
         */
        void onFetchComplete(T object);

        /**
         * error is a message string: the localized please-connect text, the fixed text empty
         * regId, or an exception's message.
         */
        void onFetchFail(String error);
    }

    ////////// APP //////////
    public void checkForceUpdate(OnFetchCompleteListener<ForceUpdateRequest> handler) {
        // platform=android and the app's version name go out as GET query parameters, and the
        // server's answer is decoded as a ForceUpdateRequest.
        RequestParams params = new RequestParams();
        params.add("platform", "android");
        params.add("version", Utility.getVersionName());
        MyRequest<ForceUpdateRequest> myRequest = new MyRequest<>(this.BaseURL + this.checkUpdateAPI, params, handler, ForceUpdateRequest.class);
        myRequest.executeGetRequest();
    }

    ////////// PUSH SETTING //////////
    public void getPushSetting(OnFetchCompleteListener<GetPushSettingRequest> handler) {
        // A GET with no parameters; the stored settings come back as a GetPushSettingRequest.
        MyRequest<GetPushSettingRequest> myRequest = new MyRequest<>(this.BaseURL + pushSettingAPI, null, handler, GetPushSettingRequest.class);
        myRequest.executeGetRequest();
    }

    public void setPushSetting(boolean chat, boolean post,OnFetchCompleteListener<CommonRequest> handler) {
        // Both flags are sent as boolean values in one PUT, so every call sets the chat switch and
        // the club switch together.
        RequestParams params = new RequestParams();
        params.put("receive_chat_notification", chat);
        params.put("receive_club_notification", post);
        MyRequest<CommonRequest> myRequest = new MyRequest<>(this.BaseURL + pushSettingAPI, params, handler, CommonRequest.class);
        myRequest.executePutRequest();
    }

    ////////// ACCOUNT //////////
    public void memberSignOut(OnFetchCompleteListener<CommonRequest> handler) {
        // Local data is cleared before the request is even built, so it is gone whether or not the
        // server call succeeds. The sign-out POST itself carries no parameters.
        DataManger.getInstance().clearAllData();

        MyRequest<CommonRequest> myRequest = new MyRequest<>(this.BaseURL + this.signOutAPI, null, handler, CommonRequest.class);
        myRequest.executePostRequest();
    }

    public void memberSignUp(String imagefile, String name, String email, String company, String password, OnFetchCompleteListener<CommonRequest> handler) {
        // The profile image is sent as a plain string field, and only when the argument is
        // non-empty. The company argument is sent under the title key.
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(imagefile)) {
            params.put("profile_image", imagefile);
        }
        params.add("name", name);
        params.add("email", email);
        params.add("title", company);
        params.add("password", password);

        MyRequest<CommonRequest> myRequest = new MyRequest<>(this.BaseURL + this.signUpAPI, params, handler, CommonRequest.class);
        myRequest.executePostRequest();
    }

    /**
     * Email and password go in the POST body. The reply is a SignInRequest; this method stores
     * nothing and does not call updateHeader.
     */
    public void memberSignIn(String email, String password, OnFetchCompleteListener<SignInRequest> handler) {
        RequestParams params = new RequestParams();
        params.add("email", email);
        params.add("password", password);

        MyRequest<SignInRequest> myRequest = new MyRequest<>(this.BaseURL + this.signInAPI, params, handler, SignInRequest.class);
        myRequest.executePostRequest();
    }

    public void forgetPassword(String email, OnFetchCompleteListener<CommonRequest> handler) {
        RequestParams params = new RequestParams();
        params.add("email", email);

        MyRequest<CommonRequest> myRequest = new MyRequest<>(this.BaseURL + this.forgetPasswordAPI, params, handler, CommonRequest.class);
        myRequest.executePostRequest();
    }

    public void resendActivationEmail(String email, OnFetchCompleteListener<CommonRequest> handler) {
        RequestParams params = new RequestParams();
        params.add("email", email);

        // Clears all local data before the POST is built, in the same order as memberSignOut.
        DataManger.getInstance().clearAllData();

        MyRequest<CommonRequest> myRequest = new MyRequest<>(this.BaseURL + this.resendActivationEmailAPI, params, handler, CommonRequest.class);
        myRequest.executePostRequest();
    }

    public void registerDevice(OnFetchCompleteListener<DeviceRegisterRequest> handler) {
        // Without a stored regId, no request is built and onFetchFail receives empty regId at
        // once. handler is called here without a null check, so it must not be null on this path.
        if (TextUtils.isEmpty(DataManger.getInstance().regId)) {
            handler.onFetchFail("empty regId");
        } else {
            RequestParams params = new RequestParams();
            params.put("device_id", Utility.getDeviceId());
            params.put("device_platform", "android");
            // The language field holds the display name of the default locale's country.
            params.put("language", Locale.getDefault().getDisplayCountry());
            // device_token is read from JPushInterface at call time, separately from the
            // DataManger regId checked above.
            params.put("device_token", JPushInterface.getRegistrationID(HEOApplication.getContext()));
            params.put("device_type", Build.DEVICE);
            params.put("device_system_version", Utility.getSystemVersion());

            MyRequest<DeviceRegisterRequest> myRequest = new MyRequest<>(this.BaseURL + this.registerDeviceAPI, params, handler, DeviceRegisterRequest.class);
            myRequest.executePostRequest();
        }
    }

    public void getUserProfile(OnFetchCompleteListener<UserProfileRequest> handler) {
        MyRequest<UserProfileRequest> myRequest = new MyRequest<>(this.BaseURL + this.userProfileAPI, null, handler, UserProfileRequest.class);
        myRequest.executeGetRequest();
    }

    public void updateUserProfile(String imagePath, String name, String title, String city, String occupation, String phone, String school, String keyword, String address, OnFetchCompleteListener<CommonRequest> handler) {
        RequestParams params = new RequestParams();
        // name is always sent. Each optional field below is added only when non-empty, so an empty
        // value leaves that key out of the PUT rather than sending a blank string.
        params.put("name", name);

        if (!TextUtils.isEmpty(title)) {
            params.put("title", title);
        }

        if (!TextUtils.isEmpty(city)) {
            params.put("city", city);
        }

        if (!TextUtils.isEmpty(occupation)) {
            params.put("occupation", occupation);
        }

        if (!TextUtils.isEmpty(phone)) {
            params.put("phone", phone);
        }

        if (!TextUtils.isEmpty(school)) {
            params.put("school", school);
        }

        if (!TextUtils.isEmpty(keyword)) {
            params.put("keyword", keyword);
        }

        if (!TextUtils.isEmpty(address)) {
            params.put("address", address);
        }

        // profile_image_changed is always present: true together with the new image string, false
        // when imagePath is null or empty.
        if (!TextUtils.isEmpty(imagePath)) {
            params.put("profile_image_changed", true);
            params.put("profile_image", imagePath);
        } else {
            params.put("profile_image_changed", false);
        }


        MyRequest<CommonRequest> myRequest = new MyRequest<>(this.BaseURL + this.userProfileAPI, params, handler, CommonRequest.class);
        myRequest.executePutRequest();
    }

    public void changePassword(String oldPassword, String newPassword, OnFetchCompleteListener<ChangePasswordRequest> handler) {
        RequestParams params = new RequestParams();
        // Old and new passwords both go in the POST body, and the reply is decoded as
        // ChangePasswordRequest.
        params.put("old_password", oldPassword);
        params.put("new_password", newPassword);

        MyRequest<ChangePasswordRequest> myRequest = new MyRequest<>(this.BaseURL + this.changePasswordAPI, params, handler, ChangePasswordRequest.class);
        myRequest.executePostRequest();
    }

    ////////// CLUB //////////
    public void getAllJoinedClub(int offset, OnFetchCompleteListener<JoinedClubRequest> handler) {
        RequestParams params = new RequestParams();
        // offset is passed through unchanged; the caller decides the paging steps.
        params.put("offset", offset);
        MyRequest<JoinedClubRequest> myRequest = new MyRequest<>(this.BaseURL + this.getJoinedClubAPI, params, handler, JoinedClubRequest.class);
        myRequest.executeGetRequest();
    }

    public void createClub(String filePath, String name, String desc, OnFetchCompleteListener<GetIdRequest> handler) {
        RequestParams params = new RequestParams();
        // name and description are always sent; club_image is added only for a non-empty filePath.
        // The reply is decoded as GetIdRequest.
        params.put("name", name);
        params.put("description", desc);

        if (!TextUtils.isEmpty(filePath)) {
            params.put("club_image", filePath);
        }

        MyRequest<GetIdRequest> myRequest = new MyRequest<>(this.BaseURL + this.getClubsAPI, params, handler, GetIdRequest.class);
        myRequest.executePostRequest();
    }

    public void editClub(int clubId, String filePath, String name, String desc, OnFetchCompleteListener<CommonRequest> handler) {
        // The club id fills clubs/%d. club_image_changed is true only when a non-empty image
        // string is included, the same pattern updateUserProfile uses.
        String urlString = this.BaseURL + String.format(editClubAPI, clubId);

        RequestParams params = new RequestParams();
        params.put("name", name);
        params.put("description", desc);
        if (!TextUtils.isEmpty(filePath)) {
            params.put("club_image", filePath);
            params.put("club_image_changed", true);
        } else {
            params.put("club_image_changed", false);
        }

        MyRequest<CommonRequest> myRequest = new MyRequest<>(urlString, params, handler, CommonRequest.class);
        myRequest.executePutRequest();
    }

    public void leaveClub(int clubId, OnFetchCompleteListener<CommonRequest> handler) {
        // A POST with no body to clubs/{id}/leave.
        String urlString = this.BaseURL + String.format(leaveClubAPI, clubId);

        MyRequest<CommonRequest> myRequest = new MyRequest<>(urlString, null, handler, CommonRequest.class);
        myRequest.executePostRequest();
    }

    public void deleteClub(int clubId, OnFetchCompleteListener<CommonRequest> handler) {
        // Same clubs/%d path that editClub sends with PUT; here it is a DELETE.
        String urlString = this.BaseURL + String.format(deleteClubAPI, clubId);

        MyRequest<CommonRequest> myRequest = new MyRequest<>(urlString, null, handler, CommonRequest.class);
        myRequest.executeDeleteRequest();
    }

    public void enterClub(int clubId, String passcode, OnFetchCompleteListener<CommonRequest> handler) {
        // The passcode goes in the POST body to the club's join path, together with the club id in
        // the URL.
        String urlString = this.BaseURL + String.format(joinClubAPI, clubId);

        RequestParams params = new RequestParams();
        params.put("passcode", passcode);

        MyRequest<CommonRequest> myRequest = new MyRequest<>(urlString, params, handler, CommonRequest.class);
        myRequest.executePostRequest();
    }

    public void fetchClubPasscode(int clubId, OnFetchCompleteListener<GetClubPasscodeRequest> handler) {
        String urlString = this.BaseURL + String.format(getClubPasscodeAPI, clubId);

        MyRequest<GetClubPasscodeRequest> myRequest = new MyRequest<>(urlString, null, handler, GetClubPasscodeRequest.class);
        myRequest.executeGetRequest();
    }

    public void fetchClubByPasscode(String passcode, OnFetchCompleteListener<GetClubByPasscodeRequest> handler) {
        // The club is found by passcode alone: no id is in the path, and the passcode goes in a
        // POST body rather than the URL.
        String urlString = this.BaseURL + getClubByPasscodeAPI;

        RequestParams params = new RequestParams();
        params.put("passcode", passcode);

        MyRequest<GetClubByPasscodeRequest> myRequest = new MyRequest<>(urlString, params, handler, GetClubByPasscodeRequest.class);
        myRequest.executePostRequest();
    }

    public void fetchClubDetail(int clubId, OnFetchCompleteListener<GetClubByPasscodeRequest> handler) {
        // Reuses GetClubByPasscodeRequest as the reply type, so the lookup by id and the lookup by
        // passcode decode into the same class.
        String urlString = this.BaseURL + String.format(getClubDetailAPI, clubId);

        MyRequest<GetClubByPasscodeRequest> myRequest = new MyRequest<>(urlString, null, handler, GetClubByPasscodeRequest.class);
        myRequest.executeGetRequest();
    }

    ////////// CLUB POST //////////
    public void createPost(int clubId, String type, String content, ArrayList<String> attachments, OnFetchCompleteListener<GetIdRequest> handler) {
        String urlString = this.BaseURL + String.format(createPostAPI, clubId);

        RequestParams params = new RequestParams();
        params.put("post_type", type);
        params.put("content", content);
        // images is added only for a non-empty list, wrapped in a JSONArray of the given strings.
        // A null or empty list leaves the key out.
        if (attachments != null && attachments.size() > 0) {
            params.put("images", new JSONArray(attachments));
        }

        MyRequest<GetIdRequest> myRequest = new MyRequest<>(urlString, params, handler, GetIdRequest.class);
        myRequest.executePostRequest();
    }

    public void fetchPostDetail(int clubId, int postId, OnFetchCompleteListener<GetPostDetailRequest> handler) {
        String urlString = this.BaseURL + String.format(postDetailAPI, clubId, postId);
        MyRequest<GetPostDetailRequest> myRequest = new MyRequest<>(urlString, null, handler, GetPostDetailRequest.class);
        myRequest.executeGetRequest();
    }

    /**
     * type 1 picks the official-posts path and any other value the all-posts path. A lastObjectId
     * of -1 omits last_id; any other value is sent, for example 42 sends last_id=42.
     */
    public void fetchClubPosts(int type, int clubId, int lastObjectId, OnFetchCompleteListener<GetPostRequest> handler) {
        String urlString = this.BaseURL + String.format(getAllPostsAPI, clubId);
        if (type == 1) {
            urlString = this.BaseURL + String.format(getAllOfficialPostsAPI, clubId);
        }

        RequestParams params = new RequestParams();
        if (lastObjectId != -1) {
            params.put("last_id", lastObjectId);
        }

        MyRequest<GetPostRequest> myRequest = new MyRequest<>(urlString, params, handler, GetPostRequest.class);
        myRequest.executeGetRequest();
    }

    public void removePost(int clubId, int postId, OnFetchCompleteListener<CommonRequest> handler) {
        // Removing a post reuses the detail path with DELETE; see postDetailAPI.
        String urlString = this.BaseURL + String.format(postDetailAPI, clubId, postId);
        MyRequest<CommonRequest> myRequest = new MyRequest<>(urlString, null, handler, CommonRequest.class);
        myRequest.executeDeleteRequest();
    }

    public void getLikedUser(int clubId, int postId, OnFetchCompleteListener<GetLikedUserRequest> handler) {
        // A plain GET on the shared like path; the likers are decoded as GetLikedUserRequest.
        String urlString = this.BaseURL + String.format(getLikesUserAPI, clubId, postId);

        MyRequest<GetLikedUserRequest> myRequest = new MyRequest<>(urlString, null, handler, GetLikedUserRequest.class);
        myRequest.executeGetRequest();
    }

    public void likePost(int clubId, int postId, OnFetchCompleteListener<CommonRequest> handler) {
        String urlString = this.BaseURL + String.format(likePostAPI, clubId, postId);

        MyRequest<CommonRequest> myRequest = new MyRequest<>(urlString, null, handler, CommonRequest.class);
        myRequest.executePostRequest();
    }

    public void unlikePost(int clubId, int postId, OnFetchCompleteListener<CommonRequest> handler) {
        String urlString = this.BaseURL + String.format(unLikePostAPI, clubId, postId);

        MyRequest<CommonRequest> myRequest = new MyRequest<>(urlString, null, handler, CommonRequest.class);
        myRequest.executeDeleteRequest();
    }

    public void complainPost(int clubId, int postId, OnFetchCompleteListener<CommonRequest> handler) {
        // POST with no body; the post is named only by the two ids in the path.
        String urlString = this.BaseURL + String.format(complainPostAPI, clubId, postId);

        MyRequest<CommonRequest> myRequest = new MyRequest<>(urlString, null, handler, CommonRequest.class);
        myRequest.executePostRequest();
    }

    public void createPostComment(int clubId, int postId, String comment, OnFetchCompleteListener<CommonRequest> handler) {
        String urlString = this.BaseURL + String.format(createCommentAPI, clubId, postId);

        RequestParams params = new RequestParams();
        // The comment text is the only body field, sent under content.
        params.put("content", comment);

        MyRequest<CommonRequest> myRequest = new MyRequest<>(urlString, params, handler, CommonRequest.class);
        myRequest.executePostRequest();
    }

    public void getAllPostComment(int clubId, int postId, int last_id, OnFetchCompleteListener<GetAllCommentRequest> handler) {
        String urlString = this.BaseURL + String.format(getAllCommentAPI, clubId, postId);

        RequestParams params = new RequestParams();
        // Same paging rule as fetchClubPosts: -1 omits last_id, any other value is sent as given.
        if (last_id != -1) {
            params.put("last_id", last_id);
        }

        MyRequest<GetAllCommentRequest> myRequest = new MyRequest<>(urlString, params, handler, GetAllCommentRequest.class);
        myRequest.executeGetRequest();
    }

    public void removePostComment(int clubId, int postId, int commentId, OnFetchCompleteListener<CommonRequest> handler) {
        String urlString = this.BaseURL + String.format(removeCommentAPI, clubId, postId, commentId);
        // An empty params object is passed, so the comment is named only by the three ids in the
        // path.
        RequestParams params = new RequestParams();
        MyRequest<CommonRequest> myRequest = new MyRequest<>(urlString, params, handler, CommonRequest.class);
        myRequest.executeDeleteRequest();
    }

    ////////// CLUB EVENT //////////
    public void createEvent(int clubId, String title, Date startDate, Date endDate, String venue, String description, OnFetchCompleteListener<GetIdRequest> handler) {
        String urlString = this.BaseURL + String.format(createEventAPI, clubId);
        RequestParams params = new RequestParams();
        params.put("title", title);
        // Dates are written in UTC as year-month-day, a T, hours:minutes and a literal Z, with no
        // seconds. A start at 18:30 local time in a UTC+8 zone is sent as 10:30Z. A new
        // SimpleDateFormat is made per call, so no formatter is shared between threads.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        df.setTimeZone(tz);
        params.put("start_date", df.format(startDate));
        params.put("end_date", df.format(endDate));
        params.put("venue", venue);
        params.put("description", description);

        MyRequest<GetIdRequest> myRequest = new MyRequest<>(urlString, params, handler, GetIdRequest.class);
        myRequest.executePostRequest();
    }

    public void editEvent(int clubId, int eventId, String title, Date startDate, Date endDate, String venue, String description, OnFetchCompleteListener<GetIdRequest> handler) {
        // Same fields and the same UTC minute format as createEvent, sent by PUT to the event's
        // own path. The reply is also decoded as GetIdRequest.
        String urlString = this.BaseURL + String.format(editEventAPI, clubId, eventId);
        RequestParams params = new RequestParams();
        params.put("title", title);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        df.setTimeZone(tz);
        params.put("start_date", df.format(startDate));
        params.put("end_date", df.format(endDate));
        params.put("venue", venue);
        params.put("description", description);

        MyRequest<GetIdRequest> myRequest = new MyRequest<>(urlString, params, handler, GetIdRequest.class);
        myRequest.executePutRequest();
    }

    public void fetchClubEvents(int type, int clubId, int offset, OnFetchCompleteListener<GetEventsRequest> handler) {
        // type 1 selects past events and any other value future events. Unlike the last_id
        // methods, offset is always sent, even when it is zero.
        String urlString = this.BaseURL + String.format(getFutureEventsAPI, clubId);
        if (type == 1) {
            urlString = this.BaseURL + String.format(getPastEventsAPI, clubId);
        }

        RequestParams params = new RequestParams();
        params.put("offset", offset);

        MyRequest<GetEventsRequest> myRequest = new MyRequest<>(urlString, params, handler, GetEventsRequest.class);
        myRequest.executeGetRequest();
    }

    public void fetchEventDetail(int clubId, int eventId, OnFetchCompleteListener<GetEventDetailRequest> handler) {
        // Plain GET on the event's own path; the same path serves editEvent with PUT and
        // deleteEvent with DELETE.
        String urlString = this.BaseURL + String.format(getEventDetailsAPI, clubId, eventId);

        MyRequest<GetEventDetailRequest> myRequest = new MyRequest<>(urlString, null, handler, GetEventDetailRequest.class);
        myRequest.executeGetRequest();
    }

    public void fetchEventAttendees(int clubId, int eventId, OnFetchCompleteListener<GetEventAttendeesRequest> handler) {
        String urlString = this.BaseURL + String.format(getEventAttendeesAPI, clubId, eventId);

        MyRequest<GetEventAttendeesRequest> myRequest = new MyRequest<>(urlString, null, handler, GetEventAttendeesRequest.class);
        myRequest.executeGetRequest();
    }

    public void joinEvent(int clubId, int eventId, OnFetchCompleteListener<CommonRequest> handler) {
        // Joining and leaving are both POSTs with no body and differ only in the last path
        // segment.
        String urlString = this.BaseURL + String.format(joinEventAPI, clubId, eventId);

        MyRequest<CommonRequest> myRequest = new MyRequest<>(urlString, null, handler, CommonRequest.class);
        myRequest.executePostRequest();
    }

    public void leaveEvent(int clubId, int eventId, OnFetchCompleteListener<CommonRequest> handler) {
        String urlString = this.BaseURL + String.format(leaveEventAPI, clubId, eventId);

        MyRequest<CommonRequest> myRequest = new MyRequest<>(urlString, null, handler, CommonRequest.class);
        myRequest.executePostRequest();
    }

    public void deleteEvent(int clubId, int eventId, OnFetchCompleteListener<CommonRequest> handler) {
        String urlString = this.BaseURL + String.format(deleteEventAPI, clubId, eventId);

        MyRequest<CommonRequest> myRequest = new MyRequest<>(urlString, null, handler, CommonRequest.class);
        myRequest.executeDeleteRequest();
    }

    public void getEventAllImage(int clubId, int eventId, OnFetchCompleteListener<GetEventAllImageRequest> handler) {
        // The image list GET and createEventImage's POST share the same images path.
        String urlString = this.BaseURL + String.format(getAllImagesAPI, clubId, eventId);

        MyRequest<GetEventAllImageRequest> myRequest = new MyRequest<>(urlString, null, handler, GetEventAllImageRequest.class);
        myRequest.executeGetRequest();
    }

    public void createEventImage(int clubId, int eventId, String filePath, OnFetchCompleteListener<CommonRequest> handler) {
        String urlString = this.BaseURL + String.format(createEventImageAPI, clubId, eventId);
        RequestParams params = new RequestParams();
        // The image is sent as a string field named image, not as a file part.
        params.put("image", filePath);

        MyRequest<CommonRequest> myRequest = new MyRequest<>(urlString, params, handler, CommonRequest.class);
        myRequest.executePostRequest();
    }

    public void deleteEventImage(int clubId, int eventId, int imageId, OnFetchCompleteListener<CommonRequest> handler) {
        // All three ids go in the path; the DELETE carries no parameters.
        String urlString = this.BaseURL + String.format(deleteEventImageAPI, clubId, eventId, imageId);

        MyRequest<CommonRequest> myRequest = new MyRequest<>(urlString, null, handler, CommonRequest.class);
        myRequest.executeDeleteRequest();
    }

    ////////// CLUB MEMBER //////////
    public void fetchClubMembers(int clubId, OnFetchCompleteListener<GetMembersRequest> handler) {
        // Members and admins are fetched by separate GETs with no parameters, each with its own
        // reply class.
        String urlString = this.BaseURL + String.format(getMembersAPI, clubId);
        MyRequest<GetMembersRequest> myRequest = new MyRequest<>(urlString, null, handler, GetMembersRequest.class);
        myRequest.executeGetRequest();
    }

    public void fetchClubAdmins(int clubId, OnFetchCompleteListener<GetAdminsRequest> handler) {
        String urlString = this.BaseURL + String.format(getAdminsAPI, clubId);
        MyRequest<GetAdminsRequest> myRequest = new MyRequest<>(urlString, null, handler, GetAdminsRequest.class);
        myRequest.executeGetRequest();
    }

    public void searchClubMembers(int clubId, String term, int type, int offset, OnFetchCompleteListener<SearchClubMembersRequest> handler) {
        String urlString = this.BaseURL + String.format(searchMembersAPI, clubId);

        // keyword and offset are always sent, whatever the type.
        RequestParams params = new RequestParams();
        params.put("keyword", term);
        params.put("offset", offset);
        // type 0 sends no type key. Values 1 to 9 map to a field name, for example 4 sends
        // type=email. Any other non-zero value leaves typeString empty, so an empty type is sent.
        if (type != 0) {
            String typeString = "";

            switch (type) {
                case 1:
                    typeString = "name";
                    break;
                case 2:
                    typeString = "title";
                    break;
                case 3:
                    typeString = "occupation";
                    break;
                case 4:
                    typeString = "email";
                    break;
                case 5:
                    typeString = "phone";
                    break;
                case 6:
                    typeString = "city";
                    break;
                case 7:
                    typeString = "address";
                    break;
                case 8:
                    typeString = "school";
                    break;
                case 9:
                    typeString = "keyword";
                    break;
            }

            params.put("type", typeString);
        }

        MyRequest<SearchClubMembersRequest> myRequest = new MyRequest<>(urlString, params, handler, SearchClubMembersRequest.class);
        myRequest.executeGetRequest();
    }

    public void removeClubMembers(int clubId, int userId, OnFetchCompleteListener<CommonRequest> handler) {
        // Both ids fill clubs/%d/members/%d, and the DELETE carries no parameters.
        String urlString = this.BaseURL + String.format(removeMembersAPI, clubId, userId);
        MyRequest<CommonRequest> myRequest = new MyRequest<>(urlString, null, handler, CommonRequest.class);
        myRequest.executeDeleteRequest();
    }

    public void assignAdmin(int clubId, int userId, OnFetchCompleteListener<CommonRequest> handler) {
        // Unlike removeClubMembers, the user id goes in the POST body and the path holds only the
        // club id. removeAdmin below follows the same layout.
        String urlString = this.BaseURL + String.format(assignAdminAPI, clubId);
        RequestParams params = new RequestParams();
        params.put("user_id", userId);

        MyRequest<CommonRequest> myRequest = new MyRequest<>(urlString, params, handler, CommonRequest.class);
        myRequest.executePostRequest();
    }

    public void removeAdmin(int clubId, int userId, OnFetchCompleteListener<CommonRequest> handler) {
        String urlString = this.BaseURL + String.format(removeAdminAPI, clubId);
        RequestParams params = new RequestParams();
        params.put("user_id", userId);

        MyRequest<CommonRequest> myRequest = new MyRequest<>(urlString, params, handler, CommonRequest.class);
        myRequest.executePostRequest();
    }

    ////////// MESSAGE //////////
    public void createConversation(int userId, OnFetchCompleteListener<GetIdRequest> handler) {
        // POSTs user_id to the conversations collection; the reply is decoded as GetIdRequest.
        String urlString = this.BaseURL + createConversationAPI;

        RequestParams params = new RequestParams();
        params.put("user_id", userId);

        MyRequest<GetIdRequest> myRequest = new MyRequest<>(urlString, params, handler, GetIdRequest.class);
        myRequest.executePostRequest();
    }

    public void sendMessage(int conversationId, String msg, String image, OnFetchCompleteListener<GetIdRequest> handler) {
        String urlString = this.BaseURL + String.format(sendMessageAPI, conversationId);

        RequestParams params = new RequestParams();
        // Text and image are each optional and added only when non-empty; with both empty, the
        // POST carries no parameters.
        if (!TextUtils.isEmpty(msg)) {
            params.put("content", msg);
        }
        if (!TextUtils.isEmpty(image)) {
            params.put("image", image);
        }

        MyRequest<GetIdRequest> myRequest = new MyRequest<>(urlString, params, handler, GetIdRequest.class);
        myRequest.executePostRequest();
    }

    public void fetchConversationMessage(int conversationId, int last_message_id, OnFetchCompleteListener<GetChatMessageRequest> handler) {
        String urlString = this.BaseURL + String.format(getMessageAPI, conversationId);

        RequestParams params = new RequestParams();
        // -1 omits last_id; any other value is sent as the paging marker.
        if (last_message_id != -1) {
            params.put("last_id", last_message_id);
        }

        MyRequest<GetChatMessageRequest> myRequest = new MyRequest<>(urlString, params, handler, GetChatMessageRequest.class);
        myRequest.executeGetRequest();
    }

    public void fetchConversations(int offset, OnFetchCompleteListener<GetConversationRequest> handler) {
        String urlString = this.BaseURL + getConversationsAPI;

        RequestParams params = new RequestParams();
        // offset is always sent, even when it is zero, as in fetchClubEvents.
        params.put("offset", offset);

        MyRequest<GetConversationRequest> myRequest = new MyRequest<>(urlString, params, handler, GetConversationRequest.class);
        myRequest.executeGetRequest();
    }

    ////////// NOTIFICATION //////////
    public void fetchNotifications(int lastId, OnFetchCompleteListener<GetNotificationRequest> handler) {
        String urlString = this.BaseURL + getNotificationsAPI;

        RequestParams params = new RequestParams();
        // -1 omits last_id, matching the other last_id methods.
        if (lastId != -1) {
            params.put("last_id", lastId);
        }

        MyRequest<GetNotificationRequest> myRequest = new MyRequest<>(urlString, params, handler, GetNotificationRequest.class);
        myRequest.executeGetRequest();
    }

    public void fetchUnreadChatMessageCount(OnFetchCompleteListener<GetCountRequest> handler) {
        // Both count fetches are GETs without parameters that decode into GetCountRequest.
        String urlString = this.BaseURL + getUnreadChatMessageCountAPI;

        MyRequest<GetCountRequest> myRequest = new MyRequest<>(urlString, null, handler, GetCountRequest.class);
        myRequest.executeGetRequest();
    }

    public void fetchUnreadNotificationCount(OnFetchCompleteListener<GetCountRequest> handler) {
        String urlString = this.BaseURL + getUnreadNotificationsCountAPI;

        MyRequest<GetCountRequest> myRequest = new MyRequest<>(urlString, null, handler, GetCountRequest.class);
        myRequest.executeGetRequest();
    }

    public void resetUnreadChatMessageCount(OnFetchCompleteListener<CommonRequest> handler) {
        // Each reset is a POST with no body; no local counter is changed here.
        String urlString = this.BaseURL + resetUnreadChatMessageCountAPI;

        MyRequest<CommonRequest> myRequest = new MyRequest<>(urlString, null, handler, CommonRequest.class);
        myRequest.executePostRequest();
    }

    public void resetUnreadNotificationCount(OnFetchCompleteListener<CommonRequest> handler) {
        String urlString = this.BaseURL + resetUnreadNotificationsCountAPI;

        MyRequest<CommonRequest> myRequest = new MyRequest<>(urlString, null, handler, CommonRequest.class);
        myRequest.executePostRequest();
    }
}
