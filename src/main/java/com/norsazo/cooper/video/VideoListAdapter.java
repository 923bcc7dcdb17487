/*
 * Turns a list of videos into grid cells, each showing a video's name and a themed, cropped
 * thumbnail. The constructor wraps every Video in a VideoItem once. getView then delegates to the
 * item at that position, which inflates a cell only when no recycled view is given and rebinds it
 * every time.
 */
package com.norsazo.cooper.video;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsazo.cooper.R;
import com.google.common.collect.Lists;
import com.squareup.picasso.Picasso;

import java.util.List;

public class VideoListAdapter extends BaseAdapter {

    /**
     * Filled once by createVideoItems, one item per video in the same order, so adapter positions
     * match the source list.
     */
    private List<VideoItem> videoItems;

    private final List<Video> videos;
    private final Context ctx;

    public VideoListAdapter(Context context, List<Video> videos) {
        this.ctx = context;
        this.videos = videos;
        createVideoItems();
    }

    private void createVideoItems() {
        List<VideoItem> items = Lists.newArrayList();
        for (Video video : videos) {
            items.add(new VideoItem(video));
        }
        this.videoItems = items;
    }

    @Override
    public int getCount() {
        return videoItems.size();
    }

    @Override
    public VideoItem getItem(int position) {
        return videoItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, which is why hasStableIds reports false.
        return position;
    }


    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    public class VideoItem {

        private final Video video;

        public VideoItem(Video video) {
            this.video = video;
        }

        /**
         * Reuses v when the adapter passes a recycled cell and otherwise inflates one. Binding
         * runs in both cases, so a reused cell never keeps the previous video's name or image.
         */
        public final View getView(View v, ViewGroup parent) {
            View view = v;
            if (view == null) {
                view = onCreateView(parent);
            }

            onBindView(view);
            return view;
        }

        protected View onCreateView(ViewGroup parent) {
            final LayoutInflater layoutInflater = LayoutInflater.from(ctx);
            return layoutInflater.inflate(getLayoutId(), parent, false);
        }

        public Video getVideo() {
            return video;
        }

        protected int getLayoutId() {
            return R.layout.list_video_item;
        }

        protected void onBindView(View view) {
            ((TextView) view.findViewById(R.id.name)).setText(video.getName());

            // Reads the placeholder drawable from the current theme's videoPlaceholderDrawable
            // attribute, falling back to video_placeholder_dark when the theme does not define it.
            int[] attrs = {R.attr.videoPlaceholderDrawable};
            TypedArray ta = view.getContext().getTheme().obtainStyledAttributes(attrs);
            int placeholderId = ta.getResourceId(0, R.drawable.video_placeholder_dark);
            // TypedArray is a pooled resource, so it is recycled as soon as the id has been read.
            ta.recycle();

            ImageView v = view.findViewById(R.id.thumbnail);

            // The image is resized to the thumbnail view's layout width and height and
            // center-cropped, with the themed placeholder shown until it loads.
            Picasso.get().load(video.getThumbnailUrl())
                    .resize(v.getLayoutParams().width, v.getLayoutParams().height)
                    .centerCrop()
                    .placeholder(placeholderId)
                    .into(v);
        }
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(convertView, parent);
    }
}
