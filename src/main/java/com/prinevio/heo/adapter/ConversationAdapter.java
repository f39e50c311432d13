/*
 * Lists the messages of one chat, optionally headed by a load-more row, and places each message
 * left or right depending on who sent it. hasMore shifts the index space: getCount adds one
 * position, getItem returns null at position 0 and maps later positions one back, and reuseView
 * draws that first position with row_load_more_message. Message rows show either text or a
 * tappable picture whose ImageObject reaches the ConversationAdapterListener given to the
 * constructor. Layout parameters are rebuilt in code on every bind from fixed dp sizes and the
 * sender check.
 */
package com.prinevio.heo.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinevio.heo.R;
import com.prinevio.heo.base.BaseAdapter;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.object.ChatMessageObject;
import com.prinevio.heo.manager.server.object.ImageObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;

public class ConversationAdapter extends BaseAdapter<ChatMessageObject> implements View.OnClickListener{

    /**
     * Set by the owner; when true, position 0 is the load-more row and messages start at position
     * 1.
     */
    public boolean hasMore;
    /**
     * Receives picture taps; set once in the constructor and called from onClick.
     */
    ConversationAdapterListener listener;

    /**
     * Callback for a tapped chat picture, given the ImageObject stored on the tapped view.
     */
    public interface ConversationAdapterListener {
        void onClickedAtImage(ImageObject object);
    }

    /**
     * Example: 20 messages give 21 rows with hasMore true and 20 rows with hasMore false.
     */
    public int getCount(){
        return hasMore ? super.getCount() + 1 : super.getCount();
    }

    /**
     * With hasMore, position 0 has no message and yields null, and position p maps to message p-1:
     * getItem(1) is message 0 and getItem(20) is message 19 of 20.
     */
    public ChatMessageObject getItem(int position){
        return hasMore && position == 0 ? null : super.getItem(hasMore ? position - 1 : position);
    }

    public ConversationAdapter(Context context, ConversationAdapterListener listener) {
        super(context, 0);
        this.listener = listener;
    }

    @Override
    public View reuseView(int position, View convertView, ViewGroup parent) {
        // The load-more row is inflated fresh each time, carries no ViewHolder tag, and is drawn
        // only when at least one message exists.
        if (hasMore && position == 0 && arrayList.size() > 0) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_load_more_message, parent, false);
        } else {
            ViewHolder viewHolder = new ViewHolder();
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_conversation, parent, false);
                viewHolder.ivProfile = (ImageView) convertView.findViewById(R.id.ivProfile);
                viewHolder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
                viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
                viewHolder.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
                convertView.setTag(viewHolder);
            } else {
                // A recycled view may be the load-more row, whose tag is not a ViewHolder; it is
                // then discarded and a message row inflated in its place.
                if (convertView.getTag() instanceof ViewHolder){
                    viewHolder = (ViewHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_conversation, parent, false);
                    viewHolder.ivProfile = (ImageView) convertView.findViewById(R.id.ivProfile);
                    viewHolder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
                    viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
                    viewHolder.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
                    convertView.setTag(viewHolder);
                }
            }

            ChatMessageObject object = getItem(position);
            try {
                ImageLoader.getInstance().displayImage(object.user.profile_image_url, viewHolder.ivProfile);
                // Text wins when a message has both content and an image; the other view is hidden
                // so a recycled row shows only one of them.
                if (object.content != null) {
                    viewHolder.tvMessage.setVisibility(View.VISIBLE);
                    viewHolder.ivImage.setVisibility(View.GONE);
                    viewHolder.tvMessage.setText(object.content);
                } else if (object.image != null) {
                    viewHolder.tvMessage.setVisibility(View.GONE);
                    viewHolder.ivImage.setVisibility(View.VISIBLE);
                    // The ImageObject rides on the view tag so the one shared onClick can tell
                    // which picture was tapped.
                    viewHolder.ivImage.setTag(object.image);
                    viewHolder.ivImage.setOnClickListener(this);
                    ImageLoader.getInstance().displayImage(object.image.image_url, viewHolder.ivImage);
                }
                DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(getContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
                // Date and time use the device's long date format and time format, joined by a
                // space.
                viewHolder.tvDate.setText(dateFormat.format(object.created_at) + " " + timeFormat.format(object.created_at));

                DisplayMetrics displayMetrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                // Sizes are in dp scaled by screen density: at density 2.0 the profile picture is
                // 68 px square, a picture message 280 px square, side margins 20 px and the date
                // inset 96 px.
                int size = Math.round(34 * displayMetrics.density);
                int imageSize = Math.round(140 * displayMetrics.density);
                // New params are built on every bind instead of editing the old ones, so alignment
                // rules left by a previous sender on a recycled row do not carry over.
                RelativeLayout.LayoutParams profileParams = new RelativeLayout.LayoutParams(size, size);
                RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
                RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int margin = Math.round(10 * displayMetrics.density);
                messageParams.setMargins(margin, 0, margin, 0);
                imageParams.setMargins(margin, 0, margin, 0);
                // For either sender the date sits below userView; only its side and inset change
                // with the sender.
                dateParams.addRule(RelativeLayout.BELOW, R.id.userView);

                // Own messages align right with the green bubble; others align left with the white
                // one.
                if (DataManger.getInstance().currentUser.id == object.user.id) {
                    profileParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    messageParams.addRule(RelativeLayout.LEFT_OF, R.id.ivProfile);
                    viewHolder.tvMessage.setBackgroundResource(R.drawable.chat_green_bg);
                    imageParams.addRule(RelativeLayout.LEFT_OF, R.id.ivProfile);
                    dateParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    // The 48 dp date inset goes on the side the row aligns to: right for own
                    // messages, left for others.
                    int dateMargin = Math.round(48 * displayMetrics.density);
                    dateParams.setMargins(0,0,dateMargin,0);
                } else {
                    profileParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    messageParams.addRule(RelativeLayout.RIGHT_OF, R.id.ivProfile);
                    viewHolder.tvMessage.setBackgroundResource(R.drawable.chat_white_bg);
                    imageParams.addRule(RelativeLayout.RIGHT_OF, R.id.ivProfile);
                    dateParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    int dateMargin = Math.round(48 * displayMetrics.density);
                    dateParams.setMargins(dateMargin,0,0,0);
                }
                // These params replace the ones from the layout file for all four views on every
                // bind.
                viewHolder.tvMessage.setLayoutParams(messageParams);
                viewHolder.ivProfile.setLayoutParams(profileParams);
                viewHolder.ivImage.setLayoutParams(imageParams);
                viewHolder.tvDate.setLayoutParams(dateParams);
            } catch (Exception e){}
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Only ivImage views act here; reuseView set their tag to the message's ImageObject.
        if (v.getId() == R.id.ivImage){
            ImageObject object = (ImageObject) v.getTag();
            listener.onClickedAtImage(object);
        }
    }

    class ViewHolder {
        ImageView ivProfile;
        ImageView ivImage;
        TextView tvDate;
        TextView tvMessage;
    }
}
