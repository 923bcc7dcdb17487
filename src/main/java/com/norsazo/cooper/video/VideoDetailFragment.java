/*
 * Shows one video's thumbnail, title and scrollable description, and opens its playback URL with
 * an ACTION_VIEW intent. onCreate looks the video up by the id that createArgsBundle stored in the
 * arguments. onViewCreated binds the views only when that lookup produced a video.
 */
package com.norsazo.cooper.video;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.squareup.picasso.Picasso;

import javax.inject.Inject;

public class VideoDetailFragment extends BaseFragment {

    /**
     * Bundle key for the video id. createArgsBundle writes it and onCreate reads it, so both must
     * use this constant.
     */
    public static final String ARG_ID = "com.norsazo.cooper.VIDEO_ID";

    @Inject
    VimeoVideoRepository vimeoVideoRepository;

    private Video video;

    @Override
    public String getTitle() {
        return getString(R.string.title_activity_video_details);
    }

    public static Bundle createArgsBundle(String videoId) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_ID, videoId);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // getVideoById returns null both when the id is unknown and when the repository has
            // not loaded its list yet.
            video = vimeoVideoRepository.getVideoById(args.getString(ARG_ID));
            // the video is not in the repository, so close this screen
            if (video == null){
                listener.onFragmentFinished();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Covers the case where onCreate found no video, so the views stay unbound instead of
        // dereferencing null.
        if (this.video == null) {
            return;
        }
        ImageView thumbnailView = view.findViewById(R.id.preview);
        Picasso.get().load(this.video.getThumbnailUrl()).into(thumbnailView);
        TextView titleText = view.findViewById(R.id.videoTitle);
        titleText.setText(this.video.getName());
        TextView descriptionText = view.findViewById(R.id.videoDescription);
        descriptionText.setText(video.getDescription());
        // ScrollingMovementMethod lets a long description scroll inside its own TextView.
        descriptionText.setMovementMethod(new ScrollingMovementMethod());
        view.findViewById(R.id.buttonPlayVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the playback URL to whichever activity handles ACTION_VIEW for it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video.getUrl())));
            }
        });
    }

    @Override
    public String getAnalyticsName() {
        return "VideoDetail";
    }
}
