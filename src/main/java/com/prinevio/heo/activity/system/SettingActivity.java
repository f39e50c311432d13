/*
 * Shows the settings screen: app version, the signed-in member's email, two push-notification
 * switches backed by the server, links to other screens and a sign-out action. loadLayout fetches
 * the current push setting and only then wires the switches to onCheckedChanged, which posts both
 * switch states together on every toggle. bindEvent routes the other taps to onClick, which opens
 * screens or dialogs. When the club screen opened from here replies CLOSE_APP, onActivityResult
 * closes this screen too.
 */
package com.prinevio.heo.activity.system;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.prinevio.heo.R;
import com.prinevio.heo.activity.club.ClubDetailActivity;
import com.prinevio.heo.activity.member.MemberProfileEditingActivity;
import com.prinevio.heo.base.BaseDetailActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.manager.server.request.GetPushSettingRequest;
import com.prinevio.heo.util.Constant;
import com.prinevio.heo.util.Utility;

public class SettingActivity extends BaseDetailActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Chat notification switch; its checked state is always sent as the first setPushSetting
     * argument.
     */
    Switch chatSwitch;
    /**
     * Club post notification switch, sent as the second setPushSetting argument.
     */
    Switch postSwitch;

    public int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    public void loadLayout() {
        super.loadLayout();
        updateTitleString(R.string.setting_title);
        TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
        // The version line joins the localized label, a fixed character and the app's version
        // name.
        tvVersion.setText(getString(R.string.setting_version) + "\uff1a" + Utility.getVersionName());
        TextView tvAccountEmail = (TextView) findViewById(R.id.tvAccountEmail);
        // The email fills the placeholder of the setting_account_email format string; currentUser
        // must already be set when this screen is built.
        tvAccountEmail.setText(String.format(getString(R.string.setting_account_email), DataManger.getInstance().currentUser.email));
        chatSwitch = (Switch) findViewById(R.id.chatSwitch);
        postSwitch = (Switch) findViewById(R.id.postSwitch);
        // Listeners are attached only after the server values are applied. That way the setChecked
        // calls below do not fire onCheckedChanged and send the same values back. If the fetch
        // fails or meta is invalid, the error is shown and the switches get no listener, so a
        // toggle cannot send the other switch's unknown value over the server's.
        HEOServer.getInstance().getPushSetting(new HEOServer.OnFetchCompleteListener<GetPushSettingRequest>() {
            @Override
            public void onFetchComplete(GetPushSettingRequest result) {
                if (result.meta.isValid()){
                    // receive_chat_notification drives the chat switch and
                    // receive_club_notification the post switch, the same pairing onCheckedChanged
                    // uses when sending.
                    chatSwitch.setChecked(result.receive_chat_notification);
                    postSwitch.setChecked(result.receive_club_notification);
                    chatSwitch.setOnCheckedChangeListener(SettingActivity.this);
                    postSwitch.setOnCheckedChangeListener(SettingActivity.this);
                } else {
                    showErrorDialog(result.meta.error_message);
                }
            }

            @Override
            public void onFetchFail(String result) {
                showErrorDialog(result);
            }
        });
    }

    @Override
    public void bindEvent() {
        super.bindEvent();
        findViewById(R.id.tvPersonal).setOnClickListener(this);
        findViewById(R.id.tvChangeGroup).setOnClickListener(this);
        findViewById(R.id.tvLogout).setOnClickListener(this);
        findViewById(R.id.btnAboutHEO).setOnClickListener(this);
        findViewById(R.id.btnTermsAndCondition).setOnClickListener(this);
        findViewById(R.id.btnServiceHotline).setOnClickListener(this);
        findViewById(R.id.btnEmail).setOnClickListener(this);
        findViewById(R.id.tvChangePassword).setOnClickListener(this);
    }

    /**
     * Ignores which switch fired and reads both, so every toggle sends the full pair; for example
     * turning the post switch off while chat is on sends (true, false). The switch already shows
     * its new state before the server answers, and on an invalid meta or a failed call only an
     * error dialog appears while the switch stays as toggled.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        HEOServer.getInstance().setPushSetting(chatSwitch.isChecked(), postSwitch.isChecked(), new HEOServer.OnFetchCompleteListener<CommonRequest>() {
            @Override
            public void onFetchComplete(CommonRequest result) {
                if (!result.meta.isValid()){
                    showErrorDialog(result.meta.error_message);
                }
            }

            @Override
            public void onFetchFail(String result) {
                showErrorDialog(result);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CLOSE_APP comes back from the club detail once it left the club for club selection, so
        // this screen closes as well.
        if (requestCode == Constant.PRESENT_CLUB_SELECTION_ACTIVITY && resultCode == Constant.CLOSE_APP) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // The base class sees each click first; the branches below handle only the ids bound in
        // bindEvent.
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.tvPersonal) {
            Utility.presentActivity(this, MemberProfileEditingActivity.class);
        } else if (id == R.id.tvChangeGroup) {
            // Opened with PRESENT_CLUB_SELECTION_ACTIVITY as the request code so onActivityResult
            // can recognize the CLOSE_APP reply.
            Utility.presentActivity(this, ClubDetailActivity.class, Constant.PRESENT_CLUB_SELECTION_ACTIVITY);
        } else if (id == R.id.tvLogout) {
            // Sign-out needs confirmation; only the positive button runs code, the negative one
            // has no callback.
            new MaterialDialog.Builder(this)
                    .title(R.string.logout_button)
                    .positiveText(R.string.alert_ok)
                    .negativeText(R.string.alert_cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            // The sign-out request gets a null listener, so nothing waits for its
                            // result: the introduction screen opens and this screen finishes
                            // straight away.
                            HEOServer.getInstance().memberSignOut(null);
                            Utility.presentActivity(SettingActivity.this, IntroductionActivity.class);
                            finish();
                        }
                    })
                    .show();
        } else if (id == R.id.btnAboutHEO) {
            Utility.presentActivity(this, AboutUsActivity.class);
        } else if (id == R.id.btnTermsAndCondition) {
            Utility.presentActivity(this, TermsActivity.class);
        } else if (id == R.id.btnServiceHotline) {
            // popPhoneDialog and popEmailDialog come from the base class and receive the number
            // and address as fixed strings.
            popPhoneDialog("55501234");
        } else if (id == R.id.btnEmail) {
            popEmailDialog("support@company.example");
        } else if (id == R.id.tvChangePassword) {
            Utility.presentActivity(this, ChangePasswordActivity.class);
        }
    }
}
