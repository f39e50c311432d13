/*
 * Shows one member's details, parsed with Gson from the JSON string passed in the intent extras
 * under "userObject". The parsed UserDetailObject is held in a field that onClick reads for all
 * three buttons. The message button asks HEOServer to create a conversation and opens
 * ConversationActivity with the returned id. The mail and phone buttons open dialogs only when the
 * stored address or number passes a simple check.
 */
package com.prinevio.heo.activity.member;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.prinevio.heo.R;
import com.prinevio.heo.activity.member.chat.ConversationActivity;
import com.prinevio.heo.base.BaseDetailActivity;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.UserDetailObject;
import com.prinevio.heo.manager.server.request.GetIdRequest;
import com.prinevio.heo.util.RoundedImageView;
import com.prinevio.heo.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MemberDetailActivity  extends BaseDetailActivity{

    RoundedImageView ivProfile;
    TextView tvMemberName, tvMemberTitle, tvMail, tvPhone, tvCity, tvAddress, tvOccupation, tvSchool, tvKeyowrd;

    /**
     * Set only in loadLayout, and only when extras exist; otherwise it stays null while onClick
     * still reads it.
     */
    UserDetailObject userDetailObject;
    @Override
    public int getLayoutId() {
        return R.layout.activity_member_detail;
    }

    @Override
    public void bindEvent() {
        super.bindEvent();

        // The activity itself handles these three clicks in onClick.
        findViewById(R.id.btnMessage).setOnClickListener(this);
        findViewById(R.id.btnMail).setOnClickListener(this);
        findViewById(R.id.btnPhone).setOnClickListener(this);
    }

    @Override
    public void loadLayout() {
        super.loadLayout();

        ivProfile = (RoundedImageView) findViewById(R.id.ivProfile);
        tvMemberName = (TextView) findViewById(R.id.tvMemberName);
        tvMemberTitle = (TextView) findViewById(R.id.tvMemberTitle);
        tvMail = (TextView) findViewById(R.id.tvMail);
        tvPhone = (TextView) findViewById(R.id.tvPhone);
        tvCity = (TextView) findViewById(R.id.tvCity);
        tvAddress = (TextView) findViewById(R.id.tvAddress);
        tvOccupation = (TextView) findViewById(R.id.tvOccupation);
        tvSchool = (TextView) findViewById(R.id.tvSchool);
        tvKeyowrd = (TextView) findViewById(R.id.tvKeyowrd);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // The extra must hold UserDetailObject's JSON form; every view below is filled from
            // the parsed fields with no per-field checks.
            userDetailObject = new Gson().fromJson(bundle.getString("userObject"), UserDetailObject.class);
            ImageLoader.getInstance().displayImage(userDetailObject.profile_image_url, ivProfile);
            tvMemberName.setText(userDetailObject.name);
            tvMemberTitle.setText(userDetailObject.title);
            tvMail.setText(userDetailObject.email);
            tvPhone.setText(userDetailObject.phone);
            tvCity.setText(userDetailObject.city);
            tvAddress.setText(userDetailObject.address);
            tvOccupation.setText(userDetailObject.occupation);
            tvSchool.setText(userDetailObject.school);
            tvKeyowrd.setText(userDetailObject.keyword);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()){
            case R.id.btnMessage:
                // The loading dialog is dismissed in both callbacks, so a valid, invalid or failed
                // answer each closes it.
                showLoadingDialog();
                HEOServer.getInstance().createConversation(userDetailObject.id,  new HEOServer.OnFetchCompleteListener<GetIdRequest>() {
                    @Override
                    public void onFetchComplete(GetIdRequest request) {
                        dismissLoadingDialog();
                        // On success the server's id is passed to ConversationActivity as
                        // "conversationId"; otherwise the server's own error message is shown.
                        if(request.meta.isValid()){
                            Bundle bundle = new Bundle();
                            bundle.putInt("conversationId", request.id);
                            Utility.presentActivity(MemberDetailActivity.this, ConversationActivity.class, bundle);
                        }else{
                            showErrorDialog(request.meta.error_message);
                        }
                    }

                    @Override
                    public void onFetchFail(String e) {
                        dismissLoadingDialog();
                        showErrorDialog(e);
                    }
                });
                break;
            case R.id.btnMail:
                // Only null is filtered, so an empty address string still opens the dialog.
                if(userDetailObject.email != null){
                    popEmailDialog(userDetailObject.email);
                }
                break;
            case R.id.btnPhone:
                // Shorter numbers are ignored without feedback: "5551234" (7 characters) does
                // nothing, while "55512345" (8) opens the dialog.
                if(userDetailObject.phone != null && userDetailObject.phone.length() >= 8){
                    popPhoneDialog(userDetailObject.phone);
                }
                break;
        }
    }
}
