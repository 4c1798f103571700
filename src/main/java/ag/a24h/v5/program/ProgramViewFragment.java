/*
 * Shows the detail card of one program, whose id the host activity passes in PROGRAM_ID.
 * onCreateView builds the views and requests the program with Program.one, naming this fragment as
 * the callback. onLoad then fills the card, adds a ScheduleFragment for the program and starts a
 * 20 ms timer; each tick goes through monitorHandler and moves the image strip in
 * ProgressImageLine one step. Favorite toggles come back through FavoriteLoader, which swaps
 * nCurrentProduct and calls updateView. onEvent reacts to guide events: it briefly takes focus
 * away from the buttons, toggles the loading spinner or starts a schedule.
 */
package ag.a24h.v5.program;

import ag.a24h.R;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.views.InfoActivity;
import ag.a24h.widgets.ProgressImageLine;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ProgramViewFragment extends Base24hFragment implements Program.LoaderOne {

    private final static String TAG = ProgramViewFragment.class.getSimpleName();
    /**
     * Set only by onLoad and FavoriteLoader. It stays null until the first successful load, which
     * the click handlers and updateView check for.
     */
    Program nCurrentProduct;
    private Button moreButtonProduct;
    private ProgressBar pbProductLoading;
    private ImageView playButton;
    private ImageView favProduct;
    /**
     * A single-thread timer, created in onLoad and shut down in onDetach or onDestroy, whichever
     * runs first.
     */
    private ScheduledExecutorService myScheduledExecutorService;
    private ImageView mMainImage;
    private TextView prodName;
    private TextView prodAge;
    private TextView prodInfo;
    private ProgressImageLine mDraw;
    private long product_id;
    private ImageView globalImage;

    /**
     * Bound to the looper of the thread that constructs the fragment; it is used only to delay the
     * focus restore.
     */
    private final Handler handler = new Handler();

    /**
     * Restores focus on the three buttons (the description button only while it is clickable or
     * before a program is loaded); it is posted 100 ms after "selectGuide" disables them.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            playButton.setFocusable(true);
            favProduct.setFocusable(true);
            moreButtonProduct.setFocusable(nCurrentProduct == null || moreButtonProduct.hasOnClickListeners());
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if( getActivity() != null ) {
            product_id = getActivity().getIntent().getIntExtra(ProgramActivity.PROGRAM_ID, 0);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_product, container, false);
        init();

        moreButtonProduct = mMainView.findViewById(R.id.moreButtonProduct);
        pbProductLoading = mMainView.findViewById(R.id.pbProductLoading);

        globalImage = mMainView.findViewById(R.id.globalImage);
        mMainImage = mMainView.findViewById(R.id.mainImage);
        prodName = mMainView.findViewById(R.id.prodName);
        prodInfo = mMainView.findViewById(R.id.prodInfo);
        prodAge = mMainView.findViewById(R.id.prodAge);

        // The image strip is created in code and appended to the imageLine container. onLoad gives
        // it the program, and showImage moves it along.
        mDraw = new ProgressImageLine(getActivity());
        ((ViewGroup)mMainView.findViewById(R.id.imageLine)).addView(mDraw);


        // The result arrives in onLoad or onError of this fragment.
        Program.one(product_id, this);
        playButton = mMainView.findViewById(R.id.playButton);
        favProduct = mMainView.findViewById(R.id.favProduct);
        playButton.setOnClickListener(v -> {
            Metrics.event("play", product_id);
            action("playVideo", 0);
        });

        // Announces loading with id 1. The "loadData" case of onEvent shows the spinner for id 1
        // and hides it for any other id.
        action("loadData", 1);

        // привязываем обработчик нажатий на кнопки
        // binding button handler
        favProduct.findViewById(R.id.favProduct).setOnClickListener(v -> {
            if( nCurrentProduct != null ) {
                Metrics.event("toggle_favorite", nCurrentProduct.id);
                nCurrentProduct.toggleFavorite(new FavoriteLoader(this));
            }
        });

        mMainView.findViewById(R.id.playButton).requestFocus();
        return mMainView;
    }

    @Override
    public void onError(int code, ag.a24h.api.Message message) {
        // Codes below 500 are shown to the user. A 504 is retried silently after 1000 ms, and each
        // further 504 schedules one more try. Other codes of 500 and above are ignored.
        if( code< 500 ) {
            GlobalVar.GlobalVars().error(message, 2L);
        }
        if (code == 504) {
            new Handler().postDelayed(()-> Program.one(product_id, this), 1000);
        }
    }

    final void updateView() {
        if( nCurrentProduct == null ) return;

        if (nCurrentProduct.favorite == null) {
            favProduct.setImageResource(R.drawable.fav_blur);
            ((TextView)mMainView.findViewById(R.id.favText)).setText(R.string.label_recommendation1);
        } else {
            favProduct.setImageResource(R.drawable.fav_del);
            ((TextView)mMainView.findViewById(R.id.favText)).setText(R.string.label_recommendation2);
        }
    }

    @Override
    public void onLoad(Program nProduct) {
        // The strip gets the program before the attach check, so it is set again on each 10 ms
        // retry while the fragment has no activity.
        mDraw.setProgram(nProduct, mMainImage);
        if( getActivity() == null ) {
            new  Handler().postDelayed(() -> onLoad(nProduct), 10);
            return;
        }
        // A null program closes the whole screen.
        if(nProduct == null) {
            if( getActivity() != null )
                getActivity().finish();
            return;
        }

        nCurrentProduct = nProduct;
        schedule(nProduct);
        updateView();
        try {
            // Every 20 ms the timer thread posts an empty message to monitorHandler, so showImage
            // runs on the handler's thread, not the timer's. If the thread cannot be created, the
            // error is logged and the strip simply stays still.
            myScheduledExecutorService = Executors.newScheduledThreadPool(1);
            myScheduledExecutorService.scheduleWithFixedDelay(
                    () -> {
                        monitorHandler.sendMessage(monitorHandler.obtainMessage());
                    },
                    0,
                    20,
                    TimeUnit.MILLISECONDS
            );
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        showImage();
        mDraw.drawImage();

        if (nCurrentProduct.ratingIMDB > 0) {
            ((TextView) mMainView.findViewById(R.id.imdbVal))
                    .setText(String.valueOf(nCurrentProduct.ratingIMDB));
            mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
        } else {
            mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);
        }

        if (nCurrentProduct.ratingKinopoisk > 0) {
            ((TextView) mMainView.findViewById(R.id.kpVal))
                    .setText(String.valueOf(nCurrentProduct.ratingKinopoisk));
            mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
        } else {
            mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);
        }

        // The full description wins over the short one, and "" is used when both are null.
        String desc = nCurrentProduct.shortDescription;
        if( nCurrentProduct.description != null ) {
            desc = nCurrentProduct.description;
        }
        if( desc == null ) desc = "";
        moreButtonProduct.setText( desc );
        // Under 300 characters the text fits on the button, so it stays unfocusable and gets no
        // listener; the focus-restoring runnable checks hasOnClickListeners to keep it that way.
        // Longer text opens InfoActivity, with the same preference of full over short description.
        if (desc.length() < 300 ) {
            moreButtonProduct.setFocusable(false);
            moreButtonProduct.setFocusableInTouchMode(false);
        } else {
            moreButtonProduct.setOnClickListener(v -> {
                if(getContext()!=null && nCurrentProduct != null ) {
                    Metrics.event("program_detail_description", nCurrentProduct.id);

                    String description = nCurrentProduct.shortDescription;
                    if (nCurrentProduct.description != null) description = nCurrentProduct.description;
                    Intent infoIntent = new Intent(getContext(), InfoActivity.class);
                    infoIntent.putExtra("id", (long) nCurrentProduct.id);
                    infoIntent.putExtra("type", "program_detail");
                    infoIntent.putExtra("title", nCurrentProduct.name);
                    infoIntent.putExtra("text", description);
                    startActivityForResult(infoIntent, 1);
                }
            });
        }
        // Set to "" before logging and for any later reader of the program.
        if( nCurrentProduct.description == null )
            nCurrentProduct.description = "";
        Log.i(TAG, nCurrentProduct.description);
        prodName.setText(nCurrentProduct.name);

        // Every part is prefixed with ", " and the first two characters are cut afterwards. Year
        // 2010 with countries A and B gives "2010 ", then the R.string.year text, then ", A, B".
        // With neither a year nor countries, the line is empty.
        StringBuilder sb = new StringBuilder();
        if (nCurrentProduct.year != null) {
            sb.append(", ");
            sb.append(nCurrentProduct.year);
            sb.append(" ");
            sb.append(getString(R.string.year));
        }

        if( nCurrentProduct.countries != null ) {
            for (Countrie c : nCurrentProduct.countries) {
                sb.append(", ");
                sb.append(c.name);
            }
        }
        // Удаляем первые два символа из строки , ибо лишнее
        // Remove the first two characters from the line, because it is unnecessary.
        if( sb.length() >= 2)
            sb = new StringBuilder(sb.substring(2));
        prodInfo.setText(sb.toString());
        // An age of 16 shows as "16+"; zero or below hides the label.
        if (  nCurrentProduct.age > 0 ) {
            prodAge.setText(nCurrentProduct.age + "+");
            prodAge.setVisibility(View.VISIBLE);
        } else {
            prodAge.setVisibility(View.GONE);
        }
    }

    // Обобщенное сообщение между элементами данного фрагмента и его родителем
    // General message between elements of this fragment and its parent.
    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);
        switch (event) {
            // Focus is taken from all three buttons and given back 100 ms later. The pending
            // runnable is removed first, so repeated events push the restore back instead of
            // stacking up restores.
            case "selectGuide":
                moreButtonProduct.setFocusable(false);
                playButton.setFocusable(false);
                favProduct.setFocusable(false);
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 100);
                break;
            case "loadData":
                if (pbProductLoading != null) {
                    pbProductLoading.setVisibility(id == 1 ? View.VISIBLE : View.GONE);
                }
                break;
            case "playGuide":
                // The schedule comes in the intent's "obj" extra, so this event needs a non-null
                // intent; a missing schedule is ignored.
                Schedule schedule = (Schedule) intent.getSerializableExtra("obj");
                if( schedule != null ) {
                    Metrics.event("play_schedule", schedule.id);
                    playGuide(schedule);
                }
                break;
            case "playNow":
                playNow();
                break;
        }

    }

    private void playNow() {
        // Sends the "playGuide" action again, with id 0.
        action("playGuide", 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        // Up pressed anywhere but on the play button moves focus there and consumes the key. Every
        // other key returns false, so it is handled elsewhere.
        if ( event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP &&
                !mMainView.findViewById(R.id.playButton).isFocused() ) {
            mMainView.findViewById( R.id.playButton ).requestFocus();
            return true;
        }

        return handled;
    }

    @Override
    public boolean focus() {
        moreButtonProduct.requestFocus();
        return false;
    }

    private int nLastPoss = -1;

    private void showImage() {
        // The position runs from 0 up to 380 per 4:3 image, then wraps to 0. Three images give 0
        // to 1140, a cycle of 1141 steps that takes about 22.8 s at one step per 20 ms tick. With
        // no images it stays at 0.
        if ((++nLastPoss) > nCurrentProduct.getImages("4:3").length * 380 )
            nLastPoss = 0;
        mDraw.setLatPos(nLastPoss);
        mDraw.invalidate();
    }

    /**
     * Created with the constructing thread's looper, so showImage and the view invalidation run on
     * that thread for each timer tick.
     */
    private final Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showImage();
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        // Both this method and onDestroy stop the timer; nulling the field makes the second call a
        // no-op.
        if( myScheduledExecutorService !=null ) {
            myScheduledExecutorService.shutdown();
            myScheduledExecutorService = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if( myScheduledExecutorService != null ) {
            myScheduledExecutorService.shutdown();
            myScheduledExecutorService = null;
        }
    }

    private void schedule( Program nProduct){
        // A schedule list is added only when the fragment is attached to an EventsActivity. A new
        // ScheduleFragment goes into product_list and is told which program to show right after
        // the commit. Because the commit allows state loss, it goes through even after the
        // activity's state is saved.
        if (getActivity() == null )return;
        if( getActivity() instanceof EventsActivity) {
            ScheduleFragment mFragment = new ScheduleFragment();
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.product_list, mFragment)
                    .commitAllowingStateLoss();
            mFragment.select(nProduct, null);
        }
    }
}
