/*
 * Fills the title overlay from a "vodVideo" event, where the Video object travels in the intent
 * extra "obj" and the event id selects an episode. The overlay shows the video name, an "N+" age
 * badge when age is positive, and a second line holding the description for id 0 or the matching
 * episode's title, left blank when no episode matches.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.common.Base24hFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class VodTitleFragment extends Base24hFragment {

    private TextView mTitleView;
    private TextView mVideoView;
    private TextView prodAge;


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_vod_title, container, false);
        init();
        mTitleView = mMainView.findViewById(R.id.mainTitle);
        mVideoView = mMainView.findViewById(R.id.videoTitle);
        prodAge = mMainView.findViewById(R.id.prodAge);
        return mMainView;
    }

    @Override
    protected void onEvent(String TypeEvent, long nGlobalID, Intent intent) {
        super.onEvent(TypeEvent, nGlobalID, intent);
        switch (TypeEvent) {
            case "vodVideo":
                // A missing extra returns early and leaves the previous texts and badge on screen.
                Video video = (Video) intent.getSerializableExtra("obj");
                if ( video == null ) return;
                mTitleView.setText(video.name);
                if (video.age > 0) {
                    prodAge.setText((video.age + "+"));
                    prodAge.setVisibility(View.VISIBLE);
                } else {
                    prodAge.setVisibility(View.GONE);
                }
                // Id 0 selects no episode, so the second line shows the whole video's description.
                if ( nGlobalID == 0 )
                    mVideoView.setText(video.description);
                else {
                    Video.Episode episode = video.get(nGlobalID);
                    if ( episode != null)
                        mVideoView.setText(episode.title);
                    else
                        mVideoView.setText("");
                }
                break;
        }
    }
}
