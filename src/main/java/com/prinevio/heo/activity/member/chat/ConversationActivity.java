/*
 * Shows the messages of one conversation, whose id comes in the "conversationId" extra, and sends
 * text or image messages into it. Each page is requested with the id of the first message in the
 * list, and its answer is merged in front of the loaded messages. reloadView starts over with an
 * empty list pinned to the bottom. loadMoreMessage keeps the scroll position while older messages
 * are added. A successful send and each RELOAD_MESSAGE broadcast received while the screen is
 * resumed both reload. Callbacks share conversationObjects, hasMore and fetching, and an answer
 * for a list that has since been replaced is ignored.
 */
package com.prinevio.heo.activity.member.chat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prinevio.heo.R;
import com.prinevio.heo.adapter.ConversationAdapter;
import com.prinevio.heo.base.BaseActivity;
import com.prinevio.heo.base.BaseDetailActivity;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ChatMessageObject;
import com.prinevio.heo.manager.server.object.ImageObject;
import com.prinevio.heo.manager.server.request.GetChatMessageRequest;
import com.prinevio.heo.manager.server.request.GetIdRequest;
import com.prinevio.heo.util.Constant;

import java.util.ArrayList;
import java.util.Collections;

public class ConversationActivity extends BaseDetailActivity implements ConversationAdapter.ConversationAdapterListener {
    ListView listView;
    ConversationAdapter adapter;
    EditText edtMessage;

    /**
     * hasMore is taken from the last valid answer and is also copied to the adapter. fetching
     * blocks a second request until the pending one answers.
     */
    boolean hasMore = true;
    boolean fetching = false;
    int conversationId;
    ArrayList<ChatMessageObject> conversationObjects = new ArrayList<>();

    /**
     * Besides reloading quietly, a new message clears all of the app's shown notifications, since
     * the conversation is on screen.
     */
    BroadcastReceiver reloadMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadView(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, so broadcasts arriving
        // while the screen is in the background cause no reload.
        registerReceiver(reloadMessageReceiver, new IntentFilter(Constant.RELOAD_MESSAGE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(reloadMessageReceiver);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_conversation;
    }

    @Override
    public void bindEvent() {
        super.bindEvent();
        findViewById(R.id.btnSend).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.btnSend) {
            // An empty field shows an error and keeps focus on the input; no request is made.
            if (TextUtils.isEmpty(edtMessage.getText().toString())) {
                showErrorDialog(R.string.missing_message);
                edtMessage.requestFocus();
            } else {
                sendMessage(view);
            }
        }
    }

    @Override
    public void loadLayout() {
        super.loadLayout();
        updateTitleString(R.string.conversation_title);
        Bundle bundle = getIntent().getExtras();
        // Without a conversation id the screen closes at once and sets up no views.
        if (bundle.containsKey("conversationId")) {
            edtMessage = (EditText) findViewById(R.id.edtMessage);
            edtMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        // The same empty-message check as the send button.
                        onClick(findViewById(R.id.btnSend));
                        handled = true;
                    }
                    return handled;
                }
            });

            listView = (ListView) findViewById(R.id.listView);

            adapter = new ConversationAdapter(this, this);
            listView.setAdapter(adapter);

            conversationId = bundle.getInt("conversationId");
            fetchData(true);
        } else {
            finish();
        }
    }

    /**
     * Resetting fetching here lets the reload start even while an older request is pending; that
     * request is ignored when it answers, because its list has been replaced.
     */
    private void reloadView(boolean showDialog) {
        conversationObjects = new ArrayList<>();
        adapter.setData(conversationObjects);
        hasMore = true;
        fetching = false;
        // Stacking from the bottom with always-scroll transcript mode keeps the newest messages in
        // view after a reload.
        listView.setStackFromBottom(true);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        fetchData(showDialog);
    }

    public void loadMoreMessage(View view) {
        // In normal transcript mode the list only follows new rows when the bottom is already
        // visible, so older messages can be added without a jump to the end.
        listView.setStackFromBottom(false);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        fetchData(true);
    }

    private void fetchData(boolean showDialog) {
        // Unlike the other screens there is no reload bypass; a reload gets through because
        // reloadView has already cleared fetching.
        if (!fetching && hasMore) {
            fetching = true;
            if (showDialog) {
                showLoadingDialog();
            }

            // -1 is sent when nothing is loaded yet, for a first page.
            int lastId = -1;

            if (conversationObjects.size() > 0) {
                // The id of the first item in display order marks where the next, older page
                // begins.
                lastId = conversationObjects.get(0).id;
            }

            final ArrayList<ChatMessageObject> requestedFor = conversationObjects;
            HEOServer.getInstance().fetchConversationMessage(conversationId, lastId, new HEOServer.OnFetchCompleteListener<GetChatMessageRequest>() {
                @Override
                public void onFetchComplete(GetChatMessageRequest result) {
                    // The dialog is closed before the stale check, so an ignored answer still ends
                    // its own dialog.
                    if (showDialog) {
                        dismissLoadingDialog();
                    }
                    // A newer reload has replaced the list this page was asked for.
                    if (requestedFor != conversationObjects) {
                        return;
                    }
                    if (result.meta.isValid()) {
                        if (conversationObjects.size() > 0) {
                            // For example, [a, b] is reversed to [b, a], page [c, d] is appended
                            // to give [b, a, c, d], and the final reverse gives [d, c, a, b]. The
                            // page is placed in front, in reverse order, and the loaded items keep
                            // their order.
                            Collections.reverse(conversationObjects);
                        }
                        conversationObjects.addAll(result.messages);
                        Collections.reverse(conversationObjects);
                        hasMore = result.has_more;

                        adapter.hasMore = hasMore;

                        adapter.setData(conversationObjects);
                        adapter.notifyDataSetChanged();

                        // fetching is cleared only after the data is set, on every path of an
                        // answer for the current list, so no second fetch can interleave with the
                        // list update.
                        fetching = false;
                    } else {
                        showErrorDialog(result.meta.error_message);
                        fetching = false;
                    }
                }

                @Override
                public void onFetchFail(String result) {
                    if (showDialog) {
                        dismissLoadingDialog();
                    }
                    showErrorDialog(result);
                    // An answer for a replaced list leaves the newer request's flag alone.
                    if (requestedFor == conversationObjects) {
                        fetching = false;
                    }
                }
            });
        }
    }

    /**
     * Only the first encoded string is sent as the image, with no text. A cancelled pick, which
     * gives a null bitmap, sends nothing.
     */
    public void sendImage(View view) {
        popPhotoSelection(new BaseActivity.PhotoListener() {
            @Override
            public void didPhotoResultBack(Bitmap bitmap) {
                if (bitmap != null) {
                    encodeImage(bitmap, new BaseActivity.EncodeImageListener() {
                        @Override
                        public void didEncoded(ArrayList<String> base64Strings) {
                            showLoadingDialog(R.string.alert_uploading);
                            HEOServer.getInstance().sendMessage(conversationId, null, base64Strings.get(0), new HEOServer.OnFetchCompleteListener<GetIdRequest>() {
                                @Override
                                public void onFetchComplete(GetIdRequest result) {
                                    dismissLoadingDialog();
                                    if (result.meta.isValid()) {
                                        reloadView(false);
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
                    });
                }
            }
        });
    }

    public void sendMessage(View view) {
        String message = edtMessage.getText().toString();
        // The keyboard is hidden before the upload dialog appears.
        hideKeyboard();
        showLoadingDialog(R.string.alert_uploading);
        HEOServer.getInstance().sendMessage(conversationId, message, null, new HEOServer.OnFetchCompleteListener<GetIdRequest>() {
            @Override
            public void onFetchComplete(GetIdRequest result) {
                dismissLoadingDialog();
                if (result.meta.isValid()) {
                    // The text is cleared only on success, so a failed message stays in the field
                    // to be sent again.
                    edtMessage.setText(null);
                    // Reloading from the start brings in the message just sent and scrolls to it.
                    reloadView(false);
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

    @Override
    public void onClickedAtImage(ImageObject object) {
        // Opens the tapped image's URL in a zoomable view.
        presentZoomImageActivity(object.image_url);
    }
}
