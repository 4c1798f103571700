/*
 * Detail screen for a multi-episode video read from the "video" intent extra. It finishes
 * immediately if that extra is absent. It fills in the logo, poster, blurred background, age
 * badge, genres, ratings and description, and embeds EpisodeFragment in product_list for the
 * season rows. The play and favorite buttons act on nCurrentVideo, which is replaced with a
 * fetched copy after a favorite toggle and after any child activity returns. Actions arriving
 * through call track the focused season row, the loading spinner and focus recovery.
 * dispatchKeyEvent uses the tracked row to send D-pad up back to the play button.
 */
package ag.a24h.v5.archive;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.Genre;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.views.InfoActivity;
import ag.common.models.JObject;
import ag.common.tools.BlurBuilder;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;
import ag.common.views.InvertImageButton;
import ag.counters.Metrics;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.squareup.picasso.Picasso;

public class MultiActivity extends EventsActivity {

    /**
     * Package-visible and swapped for fetched copies in the favorite callback and in
     * onActivityResult.
     */
    Video nCurrentVideo;
    private ProgressBar pbMainLoading;
    private ImageView mImageFavoriteView;
    /**
     * Header id of the last row reported by "select_row". 0 is the first season row, the only one
     * where D-pad up jumps to the play button.
     */
    private long select_row = 0;
    private InvertImageButton playButton;
    private ImageView globalImage;

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_v5_multy);
        playButton = findViewById(R.id.playButton);

        final Intent intent = getIntent();
        nCurrentVideo = (Video) intent.getSerializableExtra("video");
        if (nCurrentVideo == null) {
            finish();
            return;
        }
        if (nCurrentVideo != null) Metrics.page("multi_video_detail", nCurrentVideo.id);

        pbMainLoading = findViewById(R.id.pbMainLoading);
        ImageView mImageView = findViewById(R.id.logo);
        String logo_img = nCurrentVideo.source.img;

        Log.i(TAG, "logo:" + logo_img);
        if (logo_img != null) {
            Picasso.get().load(logo_img).into(mImageView);
        }

        ImageView mPosterView = findViewById(R.id.imageMain);
        globalImage = findViewById(R.id.globalImage);

        String pathImg = nCurrentVideo.getImage("cover");
        if (pathImg != null && !pathImg.equals("")) {
            // The poster is requested cropped at 300x450 scaled, and the background at 1280x720
            // scaled, from the same cover path.
            String imgMain = pathImg + "?w=" + GlobalVar.scaleVal(300) + "&h=" + GlobalVar.scaleVal(450) + "&crop=true";
            Log.i(TAG, "img:" + imgMain);


            String imgMainBac = pathImg + "?w=" + GlobalVar.scaleVal(1280) + "&h=" + GlobalVar.scaleVal(720);
            Picasso.get().load(imgMain).into(mPosterView);


            // The background is downloaded as a bitmap because it must be blurred before display,
            // with radius 22.5. A null result at either stage leaves globalImage unchanged.
            DownloadBitmapTask task = new DownloadBitmapTask(null, (Bitmap result) -> {

                if (result != null) {
                    Log.i(TAG, "Scale blur:" + imgMainBac + " bluer");
                    result = BlurBuilder.blur(getBaseContext(), result, 22.5f);
                    if (result != null) {
                        globalImage.setImageDrawable(new BitmapDrawable(getResources(), result));
                    }
                }

            });

            task.execute(imgMainBac);
        }

        TextView mVideoName = findViewById(R.id.videoName);

        mVideoName.setText(nCurrentVideo.name);

        TextView mProdInfo = findViewById(R.id.prodInfo);
        TextView mProdAge = findViewById(R.id.prodAge);

        if (nCurrentVideo != null) {
            if (nCurrentVideo.age > 0) {
                // For example, age 16 shows "16+". An age of 0 or less hides the badge.
                mProdAge.setText(String.format("%d+", nCurrentVideo.age));
                mProdAge.setVisibility(View.VISIBLE);
            } else
                mProdAge.setVisibility(View.GONE);

            StringBuilder info = new StringBuilder();
            for (Genre genre : nCurrentVideo.genres) {
                // Writes a separator only once the builder is non-empty, so genres A and B give
                // "A, B" with no leading comma.
                if (!info.toString().equals(""))
                    info.append(", ");
                info.append(genre.name);
            }
            mProdInfo.setText(info.toString());
            if (0 < nCurrentVideo.ratingIMDB) {
                ((TextView) findViewById(R.id.imdbVal)).setText(String.valueOf(nCurrentVideo.ratingIMDB));
                findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
            } else
                findViewById(R.id.imdbView).setVisibility(View.GONE);
            if (0 < nCurrentVideo.ratingKinopoisk) {
                ((TextView) findViewById(R.id.kpVal)).setText(String.valueOf(nCurrentVideo.ratingKinopoisk));
                findViewById(R.id.kpView).setVisibility(View.VISIBLE);
            } else
                findViewById(R.id.kpView).setVisibility(View.GONE);


            // Falls back to the full description, or to "" when both are null, so fromHtml and
            // length() below never see null.
            if (nCurrentVideo.shortDescription == null || nCurrentVideo.shortDescription.equals(""))
                nCurrentVideo.shortDescription = nCurrentVideo.description == null ? "" : nCurrentVideo.description;
            Spanned spanned = Html.fromHtml(nCurrentVideo.shortDescription);
            Button moreButton = findViewById(R.id.moreButtonProduct);
            moreButton.setText(spanned);

            // Text under 300 characters is shown whole, and the button is made unfocusable so
            // focus skips it. Longer text opens the full description in InfoActivity.
            if (nCurrentVideo.shortDescription.length() < 300) {
                findViewById(R.id.moreButtonProduct).setFocusable(false);
                findViewById(R.id.moreButtonProduct).setFocusableInTouchMode(false);
            } else {
                findViewById(R.id.moreButtonProduct).setOnClickListener(view -> {
                    Metrics.event("multi_video_detail_description", nCurrentVideo.id);
                    showDescription();
                });
            }
            playButton.setOnClickListener(v -> {
                // Same availability gate as EpisodeFragment, with episode id 0 in the pending
                // Destination.
                if (Video.notExist(nCurrentVideo.source.id)) {
                    setDestination(new Destination(nCurrentVideo.id, "playVideo", 0L));
                    nCurrentVideo.accessMessage();
                } else {
                    Metrics.event("play", nCurrentVideo.id);
                    // No episode_id extra is sent here, unlike the episode cards.
                    Intent newGroupIntent = new Intent(getBaseContext(), VodActivity.class);
                    newGroupIntent.putExtra("video", nCurrentVideo);
                    startActivityForResult(newGroupIntent, 1);
                }
            });
        }
        loadSerials();
        playButton.requestFocus();
        mImageFavoriteView = findViewById(R.id.favProduct);
        // updateView runs once right after the click and again in onLoad, once the toggled video
        // comes back from the server.
        mImageFavoriteView.setOnClickListener(view -> {
            if (nCurrentVideo != null) {
                Metrics.event("toggle_favorite", nCurrentVideo.id);
                nCurrentVideo.toggleFavorite(new Video.LoaderOne() {
                    @Override
                    public void onLoad(Video data) {
                        nCurrentVideo = data;
                        updateView();
                    }

                    @Override
                    public void onError(int code, Message error) {
                        GlobalVar.GlobalVars().error(error,2L);
                    }
                });
            }
            updateView();
        });
        updateView();

        // The default result is 1000. Launches with the "exec" extra return exit_app instead.
        setResult(1000);
        if (getIntent().getBooleanExtra("exec", false)) {
            setResult(ActivityResult.exit_app.index());
        }
    }

    private void showDescription() {
        Intent intent = new Intent(this.getBaseContext(), InfoActivity.class);
        intent.putExtra("id", (long) nCurrentVideo.id);
        intent.putExtra("type", "multi_video_detail");
        intent.putExtra("title", nCurrentVideo.name);
        intent.putExtra("text", nCurrentVideo.description);
        startActivityForResult(intent, 1);
    }

    private void loadSerials() {
        // The fragment reads the video from this activity's intent, so it needs no arguments.
        EpisodeFragment episodeFragment = new EpisodeFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();

        // вставляем наш фрагмент в activity_v5_multy.xml
        fragmentManager
                .beginTransaction()
                .add(R.id.product_list, episodeFragment)
                .commit();


    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Repeats the focus request from onCreate after post-creation has finished.
        playButton.requestFocus();
    }

    final void updateView() {
        if (nCurrentVideo != null ) {
            // A null favorite means the video is not a favorite. The icon and label then offer
            // adding it, otherwise removing it.
            if (nCurrentVideo.favorite == null) {
                mImageFavoriteView.setImageResource(R.drawable.fav_blur);
                TextView textView = findViewById(R.id.favText);
                textView.setText(R.string.label_recommendation1);
            } else {
                mImageFavoriteView.setImageResource(R.drawable.fav_del);
                TextView textView = findViewById(R.id.favText);
                textView.setText(R.string.label_recommendation2);
            }
        }
    }

    /**
     * Управление клавштурой
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are routed. Other actions go straight to the default handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());

        boolean done = false;
        // Walks from the focused view up through its parents. Each Common view whose ancestors are
        // not GONE gets the key, and the first one that returns true ends the walk.
        View container = this.getCurrentFocus();
        if (container != null) {
            View v = container;
            while (true) {
                if ( v instanceof Common) {
                    View p = v;
                    boolean visi = true;
                    while (true) {
                        // Inner walk over v's ancestors. A single GONE ancestor marks v as hidden.
                        p = (View)p.getParent();
                        if (p == null) break;
                        if (p.getVisibility() == View.GONE) {
                            visi = false;
                            break;
                        }
                        if (!(p.getParent() instanceof View)) break;
                    }
                    if (visi) {
                        done = v.dispatchKeyEvent(event);
                        if (done) break;
                    }
                }
                if (!(v.getParent() instanceof View)) break;
                v = (View) v.getParent();
                if (v == null) break;
            }
        }
        // If Back is not consumed, the whole process exits when the activity was launched with
        // "exec". Otherwise only this screen finishes.
        if (!done && GlobalVar.isBack(event)) {
            if (this.getIntent().getBooleanExtra("exec", false)) {
                System.exit(0);
            } else {
                finish();
            }
        }

        // D-pad up on the first season row moves focus to play, unless play or the description
        // button already has focus.
        if (!done && this.select_row == 0 && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            if (!playButton.isFocused() && !findViewById(R.id.moreButtonProduct).isFocused()) {
                playButton.requestFocus();
                done = true;
            }
        }
        if (!done) {
            done = super.dispatchKeyEvent(event);
        }
        return done;

    }

    @Override
    public void call(String action, long select_row, JObject data) {
        super.call(action, select_row, data);

        switch (action) {
            case "select_row":
                // Keeps the season row index that EpisodeFragment reports on selection, for the
                // D-pad up rule.
                this.select_row = select_row;
                break;
            case "loadData":
                // 1 shows the spinner, and any other value hides it.
                pbMainLoading.setVisibility(select_row == 1 ? View.VISIBLE : View.GONE);
                break;
            case "lostVideoList":
                // Focus is requested after a 10 ms delay on a Handler rather than immediately.
                new Handler().postDelayed(() -> {
                    playButton.requestFocus();
                }, 10);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Fetches the video again after any child activity, then broadcasts "updateHistory" with
        // the fresh copy.
        Metrics.back("multi_video_detail", String.valueOf(nCurrentVideo.id));
        super.onActivityResult(requestCode, resultCode, data);
        Video.one(nCurrentVideo.getId(), new Video.LoaderOne() {
            @Override
            public void onLoad(Video video) {
                nCurrentVideo = video;
                action("updateHistory", video.getId(), video);
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error,2L);
            }

        });
    }

}
