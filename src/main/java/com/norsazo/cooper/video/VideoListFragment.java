/*
 * Shows the video grid and loads its contents in response to network status events from the bus.
 * While the fragment is resumed, a connected event shows the loading status and asks the
 * repository for videos, installing a new VideoListAdapter on success. A disconnected event clears
 * the adapter and shows the offline status. Clicking a cell opens VideoDetailFragment for that
 * video's id.
 */
package com.norsazo.cooper.video;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseGridFragment;
import com.norsazo.cooper.infrastructure.NetworkReceiver;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.List;

import javax.inject.Inject;

public class VideoListFragment extends BaseGridFragment {

    /**
     * Pairs each status message with the visibility of the download progress indicator; only
     * LOADING shows it.
     */
    private enum Status {
        OFFLINE(R.string.subtitle_no_video_connectivity, View.GONE),
        LOADING(R.string.subtitle_loading_videos, View.VISIBLE),
        ERROR(R.string.subtitle_error_loading_videos, View.GONE);

        public final int statusMessageRes;
        public final int progressVisibility;

        Status(int statusMessageRes, int progressVisibility) {
            this.statusMessageRes = statusMessageRes;
            this.progressVisibility = progressVisibility;
        }
    }

    @Inject
    Bus bus;

    @Inject
    VimeoVideoRepository videoRepo;

    @Override
    public String getTitle() {
        return getString(R.string.title_tab_videos);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_video_list, container, false);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registration is limited to the resumed window, so events posted while the fragment is
        // paused are not delivered to it.
        bus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Subscribe
    public void networkStatusUpdated(NetworkReceiver.NetworkStatusEvent e) {
        if (e.isConnected()) {
            updateStatusMessage(Status.LOADING);

            videoRepo.loadVideos(new VimeoVideoRepository.VideoRepositoryHandler() {
                @Override
                public void onFinish(List<Video> videos, Exception e) {
                    // A failed load and a result that arrives after the fragment has left its
                    // activity both end in the error message. updateStatusMessage itself does
                    // nothing when the view is gone.
                    if (e != null || getActivity() == null) {
                        updateStatusMessage(Status.ERROR);
                        return;
                    }
                    final VideoListAdapter adapter = new VideoListAdapter(getActivity(), videos);
                    setAdapter(adapter);
                }
            });
        } else {
            setAdapter(null);

            updateStatusMessage(Status.OFFLINE);
        }
    }

    private void updateStatusMessage(Status status) {
        View rootView = getView();
        // The view may be gone, for example when a load callback arrives after onDestroyView.
        if (rootView == null) {
            return;
        }
        ((TextView) rootView.findViewById(R.id.status)).setText(status.statusMessageRes);
        rootView.findViewById(R.id.download_progress).setVisibility(status.progressVisibility);
    }

    @Override
    public void onGridItemClick(GridView g, View v, int position, long id) {
        super.onGridItemClick(g, v, position, id);

        final Object o = g.getItemAtPosition(position);

        // Items from VideoListAdapter are VideoItem instances; any other item type is ignored.
        if (o instanceof VideoListAdapter.VideoItem) {
            VideoListAdapter.VideoItem videoItem = (VideoListAdapter.VideoItem) o;
            Video video = videoItem.getVideo();
            // load detail screen

            Fragment detailFragment = new VideoDetailFragment();
            // Only the id is passed. The detail screen resolves it against the repository's cached
            // list, which loadVideos filled before this grid could show the item.
            detailFragment.setArguments(VideoDetailFragment.createArgsBundle(video.getId()));
            listener.transitionToFragment(detailFragment);
        }
    }

    @Override
    public String getAnalyticsName() {
        return "VideoList";
    }
}
