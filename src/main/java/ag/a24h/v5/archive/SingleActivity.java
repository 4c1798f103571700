/*
 * Shows the detail screen for one video, passed in the intent's "video" extra, and lets the user
 * play it, read its full description or mark it as a favorite. onCreate fills every view once from
 * that video, finishes at once when the extra is missing, and wires up the buttons. Only the
 * favorite state changes later, through updateView, which both the favorite click and
 * FavoriteLoader call after nCurrentVideo is replaced. Key presses are passed by hand up the
 * focused view's ancestors to any Common view. Back either finishes the screen or, when the screen
 * was launched with "exec", ends the whole process.
 */
package ag.a24h.v5.archive;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.Genre;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.views.InfoActivity;
import ag.common.tools.BlurBuilder;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class SingleActivity extends EventsActivity {
    /**
     * Holds the current video. It is set from the intent in onCreate and replaced by
     * FavoriteLoader after a favorite toggle, so the views read it here rather than from a local
     * copy.
     */
    Video nCurrentVideo;
    private ImageView globalImage;
    private ImageView mImageFavoriteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v5_single);

        // Without a video nothing can be filled in, so the screen closes before any view is
        // touched.
        nCurrentVideo = (Video) getIntent().getSerializableExtra("video");
        if (nCurrentVideo == null) {
            this.finish();
            return;
        }

        long id = nCurrentVideo == null ? 0 : nCurrentVideo.id
                ;
        Metrics.page( "single_video_detail", id);

        ImageView imageMain = findViewById(R.id.imageMain);
        globalImage = findViewById(R.id.globalImage);

        String image = nCurrentVideo.getImage();
        // The poster is loaded only for a non-empty URL. Width, height and crop go in as query
        // parameters, and the sizes are scaled by GlobalVar.scaleVal.
        if (image!=null && !image.isEmpty()) {
            //noinspection SpellCheckingInspection
            String imageScaled = image + "?w=" + GlobalVar.scaleVal(340) + "&h=" +
                    GlobalVar.scaleVal(486) + "&crop=true";
            Log.i(TAG, "np Scale blur:" + imageScaled);
            Picasso.get().load(imageScaled).into(imageMain);
        }
        ImageView logo = findViewById(R.id.logo);

        String url = nCurrentVideo.source.img;
        Picasso.get().load(url).into(logo);

        // The backdrop is fetched at a scaled 1280x720 size, blurred with radius 22.5 and set on
        // globalImage. A null download or a null blur result leaves the background as it was.
        String imageBlur = image + "?w="+ GlobalVar.scaleVal(1280) +"&h="+GlobalVar.scaleVal(720);
        DownloadBitmapTask task_img = new DownloadBitmapTask(null, bitmap -> {
            if (bitmap != null) {
                Log.i(TAG, "Scale blur:" + imageBlur + " bluer");
                Bitmap blurred = BlurBuilder.blur(getBaseContext(), bitmap, 22.5f);
                if (blurred != null) {
                    globalImage.setImageDrawable(new BitmapDrawable(getResources(), blurred));
                }
            }
        });task_img.execute(imageBlur);

        ((TextView) findViewById(R.id.videoName)).setText(nCurrentVideo.name);
        TextView prodInfo = findViewById(R.id.prodInfo);
        TextView prodAge = findViewById(R.id.prodAge);

        if (nCurrentVideo.age > 0) {
            prodAge.setText(nCurrentVideo.age + "+");
            prodAge.setVisibility(View.VISIBLE);
        } else {
            prodAge.setVisibility(View.GONE);
        }

        // Genre names are joined with ", ", and a separator is added only once the builder holds
        // text. Genres A and B give "A, B", and an empty list gives an empty line.
        StringBuilder sb = new StringBuilder();

        for (Genre genre : nCurrentVideo.genres) {
            if (!sb.toString().equals("")) {
                sb.append(", ");
            }
            sb.append(genre.name);
        }
        prodInfo.setText(sb.toString());

        // Each rating block is shown only for a value above zero and is hidden otherwise.
        if (nCurrentVideo.ratingIMDB > 0) {
            ((TextView) findViewById(R.id.imdbVal))
                    .setText(String.valueOf(nCurrentVideo.ratingIMDB));
            findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.imdbView).setVisibility(View.GONE);
        }

        if (nCurrentVideo.ratingKinopoisk > 0) {
            ((TextView) findViewById(R.id.kpVal))
                    .setText(String.valueOf(nCurrentVideo.ratingKinopoisk));
            findViewById(R.id.kpView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.kpView).setVisibility(View.GONE);
        }

        // Falls back to the full description, then to "", so the length check below always has a
        // string to measure.
        if (nCurrentVideo.shortDescription == null || nCurrentVideo.shortDescription.isEmpty()) {
            nCurrentVideo.shortDescription = nCurrentVideo.description == null ? "" : nCurrentVideo.description;
        }

        Button moreButtonProduct = findViewById(R.id.moreButtonProduct);
        moreButtonProduct.setText(nCurrentVideo.shortDescription);

        // Text under 300 characters is shown whole, so the button is made unfocusable and gets no
        // click handler. Longer text opens InfoActivity with the full description: 299 characters
        // stay inline, while 300 open the info screen.
        if (nCurrentVideo.shortDescription.length() < 300) {
            findViewById(R.id.moreButtonProduct).setFocusable(false);
            findViewById(R.id.moreButtonProduct).setFocusableInTouchMode(false);
        } else {
            findViewById(R.id.moreButtonProduct).setOnClickListener(v -> {
                Metrics.event("single_video_detail_description", nCurrentVideo.id);
                Intent infoIntent = new Intent(getBaseContext(), InfoActivity.class);

                infoIntent.putExtra("id", (long)nCurrentVideo.id);
                infoIntent.putExtra("type", "single_video_detail");
                infoIntent.putExtra("title", nCurrentVideo.name);
                infoIntent.putExtra("text", nCurrentVideo.description);
                startActivityForResult(infoIntent, 1);
            });
        }

        // When Video.notExist reports the source id, a "playVideo" destination is stored and the
        // access message is shown instead of playback. Otherwise VodActivity is started with the
        // whole video.
        findViewById(R.id.playButton).setOnClickListener(v -> {
            if( Video.notExist( nCurrentVideo.source.id) ) {
                setDestination(new Destination(nCurrentVideo.id,
                        "playVideo", 0));
                nCurrentVideo.accessMessage();
            } else {
                Metrics.event("play", nCurrentVideo.id);
                Context context = getBaseContext();
                boolean vod_new = getResources().getBoolean(R.bool.use_vod_exo);
                Intent vodIntent = new Intent(context, VodActivity.class);
                vodIntent.putExtra("video", nCurrentVideo);
                startActivityForResult(vodIntent, 1);
            }
        });
        mImageFavoriteView = findViewById(R.id.favProduct);
        // The icon is refreshed at once from the current state, then again by FavoriteLoader when
        // the toggled video arrives.
        mImageFavoriteView.setOnClickListener(v -> {
            if( nCurrentVideo != null ) {
                Metrics.event("toggle_favorite", nCurrentVideo.id);
                nCurrentVideo.toggleFavorite(new FavoriteLoader(this));
            }
            updateView();
        });

        // The default result is 1000, replaced by 1 when the screen was started with the "exec"
        // flag.
        setResult(1000);

        updateView();

        if ( getIntent().getBooleanExtra("exec", false) ) {
            this.setResult(1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child screen that returns here, whether the player or the description, records a
        // back event for this video.
        Metrics.back("single_video_detail", String.valueOf( nCurrentVideo.id ));
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Focus starts on the play button, and onResume puts it back there after a child screen
        // closes.
        findViewById(R.id.playButton).requestFocus();
    }

    /**
     * Shows the "remove" icon and the second label when the video has a favorite entry. When
     * favorite is null it shows the blurred icon and the first label. It does nothing before a
     * video is set.
     */
    final void updateView() {
        if (nCurrentVideo == null) return;

        if (nCurrentVideo.favorite == null) {
            mImageFavoriteView.setImageResource(R.drawable.fav_blur);
            ((TextView) findViewById(R.id.favText)).setText(R.string.label_recommendation1);
        } else {
            mImageFavoriteView.setImageResource(R.drawable.fav_del);
            ((TextView) findViewById(R.id.favText)).setText(R.string.label_recommendation2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        findViewById(R.id.playButton).requestFocus();
    }

    // для обработки клавиш в RecycleView , список должна быть типа Common !!
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down presses take the custom route; key-up and other actions go straight to the
        // default handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());
        View view = getCurrentFocus();
        boolean handled = false;
        if (view != null) {
            // Walks from the focused view up through each ancestor and offers the key to every
            // Common view it meets. The walk stops at the first view that handles the key, or at
            // the root.
            do {
                if (view instanceof Common) {
                    // the focused view receives keys only if none of its ancestors is gone
                    boolean visible = true;
                    View parent = view;
                    do {
                        // Climbs until a GONE ancestor is found or the next parent is no longer a
                        // View, which is the case at the window root.
                        parent = (View) parent.getParent();
                        if (parent != null) {
                            if (parent.getVisibility() == View.GONE) {
                                visible = false;
                                break;
                            }
                        }
                    } while ( parent != null && parent.getParent() instanceof View );
                    if (visible) {
                        handled = view.dispatchKeyEvent(event);
                        if (handled) break;
                    }
                }
                // Steps to the parent when it is a View; otherwise the walk ends by setting view
                // to null.
                do {
                    if (view.getParent() instanceof View) {
                        view = (View) view.getParent();
                        break;
                    }
                    view = null;
                    break;
                } while (true);
            } while (view != null);
        }

        // An unhandled Back ends the whole process when the screen was started with "exec", and
        // otherwise only closes this screen.
        if (!handled && GlobalVar.isBack(event)) {
            if ( this.getIntent().getBooleanExtra("exec", false) ) {
                System.exit(0);
            } else
                this.finish();
        }

        return handled || super.dispatchKeyEvent(event);
    }
}
