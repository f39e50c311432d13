/*
 * Binds a list of PostObject posts into feed rows and sends every tap in a row to a
 * FeedsAdapterListener. reuseView inflates row_feed_news only for a new row and caches its child
 * views in a ViewHolder kept as the row's tag. On every bind it re-tags each clickable view with
 * the current post or its user, then fills text, like and comment state, and up to three images.
 * The adapter itself is the one click listener for all rows: onClick picks the callback from the
 * view id and takes the argument from the tag, so the tags set in reuseView must match the casts
 * in onClick.
 */
package com.prinevio.heo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevio.heo.R;
import com.prinevio.heo.base.BaseAdapter;
import com.prinevio.heo.manager.server.object.ImageObject;
import com.prinevio.heo.manager.server.object.PostObject;
import com.prinevio.heo.manager.server.object.UserDetailObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.ocpsoft.prettytime.PrettyTime;

public class FeedsAdapter extends BaseAdapter<PostObject> implements View.OnClickListener {

    /**
     * Holds a row's child views so a recycled row skips findViewById; it is stored as the row
     * view's tag.
     */
    class ViewHolder {
        View containerView;
        ImageView ivProfile;
        TextView tvMemberName, tvMemberTitle;
        TextView tvDate;
        TextView tvMessage;
        TextView btnLike;
        TextView btnComment;
        TextView btnLikedPeople;
        TextView btnMore;

        View ImagesLayout;
        ImageView iv1, iv2, iv3;

    }

    /**
     * Receives every callback fired from onClick; it is set once in the constructor and must be
     * non-null, since onClick calls it without a check.
     */
    private FeedsAdapterListener listener;

    public FeedsAdapter(Context context, FeedsAdapterListener listener) {
        super(context, 0);
        this.listener = listener;
    }

    @Override
    public View reuseView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_feed_news, parent, false);
            holder.containerView = convertView.findViewById(R.id.containerView);
            holder.ivProfile = (ImageView) convertView.findViewById(R.id.ivProfile);
            holder.tvMemberName = (TextView) convertView.findViewById(R.id.tvMemberName);
            holder.tvMemberTitle = (TextView) convertView.findViewById(R.id.tvMemberTitle);

            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
            holder.btnLike = (TextView) convertView.findViewById(R.id.btnLike);
            holder.btnComment = (TextView) convertView.findViewById(R.id.btnComment);
            holder.btnLikedPeople = (TextView) convertView.findViewById(R.id.btnLikedPeople);
            holder.btnMore = (TextView) convertView.findViewById(R.id.btnMore);

            holder.ImagesLayout = convertView.findViewById(R.id.ImagesLayout);
            holder.iv1 = (ImageView) convertView.findViewById(R.id.iv1);
            holder.iv2 = (ImageView) convertView.findViewById(R.id.iv2);
            holder.iv3 = (ImageView) convertView.findViewById(R.id.iv3);

            // Listeners are attached only when a row is first inflated. Because the adapter is the
            // shared listener and per-item data lives in tags, a recycled row needs only its tags
            // refreshed.
            holder.containerView.setOnClickListener(this);
            holder.ivProfile.setOnClickListener(this);
            holder.tvMemberName.setOnClickListener(this);
            holder.tvMemberTitle.setOnClickListener(this);

            holder.btnLike.setOnClickListener(this);
            holder.btnComment.setOnClickListener(this);
            holder.btnLikedPeople.setOnClickListener(this);
            holder.btnMore.setOnClickListener(this);

            holder.iv1.setOnClickListener(this);
            holder.iv2.setOnClickListener(this);
            holder.iv3.setOnClickListener(this);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PostObject object = getItem(position);
        // Tags are rewritten on every bind so a recycled row's taps report the post now shown, not
        // the one it last held. The three user views carry the UserDetailObject that onClick casts
        // for onClickedAtUser.
        holder.containerView.setTag(object);
        holder.ivProfile.setTag(object.user);
        holder.tvMemberTitle.setTag(object.user);
        holder.tvMemberName.setTag(object.user);

        holder.btnLike.setTag(object);
        holder.btnComment.setTag(object);
        holder.btnMore.setTag(object);
        holder.btnLikedPeople.setTag(object);

        holder.iv1.setTag(object);
        holder.iv2.setTag(object);
        holder.iv3.setTag(object);

        holder.tvMemberName.setText(object.user.name);
        holder.tvMemberTitle.setText(object.user.title);

        // PrettyTime renders created_at as a phrase relative to the current time, so the text is
        // only as fresh as the last bind.
        holder.tvDate.setText(new PrettyTime().format(object.created_at));

        ImageLoader.getInstance().displayImage(object.user.profile_image_url, holder.ivProfile);

        // isEmpty is true for both null and an empty string, so a post without text collapses the
        // message view.
        if (TextUtils.isEmpty(object.content)) {
            holder.tvMessage.setVisibility(View.GONE);
        } else {
            holder.tvMessage.setVisibility(View.VISIBLE);
            // Long posts are cut to eleven lines with a trailing ellipsis.
            holder.tvMessage.setMaxLines(11);
            holder.tvMessage.setEllipsize(TextUtils.TruncateAt.END);
            holder.tvMessage.setText(object.content);
        }

        // With likes, the format string depends on liked: a post with 3 likes that the user liked
        // formats the liked string with 3, otherwise the like_count string with 3. The
        // liked-people button appears only when there is at least one like.
        if (object.likes_count > 0) {
            holder.btnLike.setText(String.format(getContext().getString(object.liked ? R.string.liked : R.string.like_count), object.likes_count));
            holder.btnLikedPeople.setVisibility(View.VISIBLE);
        } else {
            holder.btnLike.setText(R.string.like);
            holder.btnLikedPeople.setVisibility(View.GONE);
        }

        if (object.comments_count > 0) {
            holder.btnComment.setText(String.format(getContext().getString(R.string.comment_count), object.comments_count));
        } else {
            holder.btnComment.setText(R.string.comment);
        }

        // Background and text color follow liked alone, not the count. Both states are set on each
        // bind so a recycled row's styling is undone.
        holder.btnLike.setBackgroundResource(object.liked ? R.drawable.rounded_selected_bg : R.drawable.rounded_unselect_bg);
        holder.btnLike.setTextColor(getContext().getResources().getColor(object.liked ? R.color.White : R.color.app_gray_color));

        // Clearing and hiding all three image slots first stops a recycled row from showing the
        // previous post's pictures while new ones load, or when this post has fewer images.
        holder.iv1.setImageBitmap(null);
        holder.iv2.setImageBitmap(null);
        holder.iv3.setImageBitmap(null);

        holder.ImagesLayout.setVisibility(View.GONE);
        holder.iv1.setVisibility(View.GONE);
        holder.iv2.setVisibility(View.GONE);
        holder.iv3.setVisibility(View.GONE);

        if (object.images != null && object.images.size() > 0) {
            holder.ImagesLayout.setVisibility(View.VISIBLE);

            // Only indices 0 to 2 map to iv1, iv2 and iv3: with 5 images the 4th and 5th are
            // skipped, and with 1 image only iv1 shows.
            for (int i = 0; i < object.images.size(); i++) {
                ImageObject image = object.images.get(i);

                if (i == 0) {
                    holder.iv1.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(image.image_url, holder.iv1);
                } else if (i == 1) {
                    holder.iv2.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(image.image_url, holder.iv2);
                } else if (i == 2) {
                    holder.iv3.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(image.image_url, holder.iv3);
                }
            }
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Each branch's cast relies on the tag type set in reuseView: a PostObject for buttons,
        // images and the container, a UserDetailObject for the profile views.
        int id = v.getId();
        if (id == R.id.btnLike) {
            listener.onClickedLikeButton((PostObject) v.getTag());

        } else if (id == R.id.btnLikedPeople) {
            // Only the post id is passed here, unlike the other post callbacks.
            listener.onClickedLikedButton(((PostObject) v.getTag()).id);

        } else if (id == R.id.btnMore) {
            listener.onClickedComplainButton((PostObject) v.getTag());

        } else if (id == R.id.btnComment) {
            listener.onClickedCommentButton((PostObject) v.getTag());

        } else if (id == R.id.ivProfile) {
            listener.onClickedAtUser((UserDetailObject) v.getTag());

        } else if (id == R.id.tvMemberName) {
            listener.onClickedAtUser((UserDetailObject) v.getTag());

        } else if (id == R.id.tvMemberTitle) {
            listener.onClickedAtUser((UserDetailObject) v.getTag());

        } else if (id == R.id.containerView) {
            // A tap on the row body fires the same comment callback as btnComment.
            listener.onClickedCommentButton((PostObject) v.getTag());

        } else if (id == R.id.iv1) {
            PostObject object = (PostObject) v.getTag();
            // The index passed matches the image's position in object.images as bound in
            // reuseView.
            listener.onClickedAtImage(0, object);

        } else if (id == R.id.iv2) {
            PostObject object = (PostObject) v.getTag();
            listener.onClickedAtImage(1, object);

        } else if (id == R.id.iv3) {
            PostObject object = (PostObject) v.getTag();
            listener.onClickedAtImage(2, object);

        }
    }

    /**
     * The host implements these callbacks to act on taps; the adapter only reports them and
     * changes no post state itself.
     */
    public interface FeedsAdapterListener {
        void onClickedLikeButton(PostObject object);

        void onClickedLikedButton(int object_id);

        void onClickedComplainButton(PostObject object);

        void onClickedCommentButton(PostObject object);

        void onClickedAtUser(UserDetailObject object);

        void onClickedAtImage(int index, PostObject object);
    }
}
