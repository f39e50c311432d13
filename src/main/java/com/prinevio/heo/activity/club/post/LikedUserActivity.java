/*
 * Shows the users who liked one club post. With a club selected, loadLayout binds the list to a
 * LikedUserAdapter, reads the current club and the post id from the intent extras, and calls
 * fetchData, which asks HEOServer for the likes and fills the adapter or shows an error dialog.
 * Tapping a row opens that user's member detail.
 */
package com.prinevio.heo.activity.club.post;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.prinevio.heo.R;
import com.prinevio.heo.activity.member.MemberDetailActivity;
import com.prinevio.heo.adapter.LikedUserAdapter;
import com.prinevio.heo.base.BaseDetailActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.request.GetLikedUserRequest;
import com.prinevio.heo.util.Utility;

public class LikedUserActivity extends BaseDetailActivity {

    ClubObject clubObject;
    int postId = -1;

    LikedUserAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_liked_user;
    }

    @Override
    public void loadLayout() {
        super.loadLayout();
        updateTitleString(R.string.liked_peolpe);

        // Without a selected club, the list gets no adapter or click handler and nothing is
        // fetched.
        if(DataManger.getInstance().hasSelectedClub()) {

            ListView listView = (ListView)findViewById(R.id.listView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter field is read only at click time, so creating it after the
                    // listener is fine.
                    Object userObject = adapter.getItem(position);
                    Bundle bundle = new Bundle();
                    // The clicked item is passed as Gson JSON under the "userObject" key.
                    bundle.putString("userObject", new Gson().toJson(userObject));
                    Utility.presentActivity(LikedUserActivity.this, MemberDetailActivity.class, bundle);
                }
            });
            adapter = new LikedUserAdapter(this);
            listView.setAdapter(adapter);

            clubObject = DataManger.getInstance().currentClub;

            postId = getIntent().getExtras().getInt("postId");

            if(clubObject == null || postId == -1)
                showErrorDialog(R.string.please_connect_to_network);
            else
                fetchData();
        }
    }

    private void fetchData() {
        showLoadingDialog();

        HEOServer.getInstance().getLikedUser(clubObject.id, postId, new HEOServer.OnFetchCompleteListener<GetLikedUserRequest>() {
            @Override
            public void onFetchComplete(GetLikedUserRequest result) {
                // Both callbacks dismiss the loading dialog, so every outcome closes it.
                dismissLoadingDialog();
                // A response whose meta block is not valid shows its error message and leaves the
                // list unchanged.
                if(result.meta.isValid()) {
                    adapter.setData(result.likes);
                    adapter.notifyDataSetChanged();
                } else {
                    showErrorDialog(result.meta.error_message);
                }
            }

            @Override
            public void onFetchFail(String result) {
                dismissLoadingDialog();
                showErrorDialog(result);
            }
        });
    }
}
