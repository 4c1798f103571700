/*
 * A details panel for one guide entry. On "show_program" it takes the Program carried in the event
 * intent and fills in the poster, name, description, age badge, genre/year line and ratings. A
 * separate "select_schedule" event supplies the Schedule that the play button plays back, while
 * the more button opens the product page for current. The favourite button passes this fragment, a
 * Program.LoaderOne, to the Users API, and onLoad stores the program it receives in current. D-pad
 * handling keeps focus among the panel's buttons and sends "return_epg" when left is pressed on
 * the more button.
 */
package ag.a24h.epg;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;

public class EpgInfoFragment extends Base24hFragment implements Program.LoaderOne {
    private ImageView mImageView;
    private TextView mTextView;
    private TextView mTextName;
    private TextView mTextAge;
    private TextView mTextGenresYear;

    /**
     * program is the entry last shown; current starts as the same object and is replaced by
     * onLoad, and the buttons act on current.
     */
    private Program program;
    private Program current;


    /**
     * Schedule id that came with "show_program"; "select_info" must carry this value to focus the
     * panel, and "return_epg" sends it back.
     */
    private long schedule_id=0;

    /**
     * Set only by "select_schedule"; until then the play button does nothing.
     */
    private Schedule current_guide;
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        mMainView = inflater.inflate(R.layout.fragment_epg_info, container, false);
        main();

        mImageView = mMainView.findViewById(R.id.guidePrevView);
        mTextAge = mMainView.findViewById(R.id.prodAge);
        mTextGenresYear = mMainView.findViewById(R.id.prodGenresYear);
        mTextView = mMainView.findViewById(R.id.epgDescription);
        mTextName = mMainView.findViewById(R.id.epgName);

        final ImageView fav = mMainView.findViewById(R.id.favProduct);
        fav.setOnClickListener((v) -> {
            if (current == null) return;
            // Removal uses the favourite id held on current, while adding sends program.
            if (current.favorite != null) {
                Users.favoritesDelete(current.favorite.id, this);

            } else {
                Users.favorites(program, this);
            }
        });

        mMainView.findViewById( R.id.moreButton).setOnClickListener((v)->{
            if (current==null) return;
            Metrics.event("more", current.id);
            showProduct(current.id);
        });

        mMainView.findViewById( R.id.playButton).setOnClickListener((v)->{
            if (current_guide==null) return;
            if (current!=null) Metrics.event("play", current.id);
            current_guide.playBack();
        });

        mMainView.findViewById( R.id.moreButton).setOnKeyListener((v, keyCode, keyEvent) -> {
            // Enter is returned unconsumed so the click listener fires; every other key, on
            // key-down or key-up, is consumed here.
            if ( GlobalVar.isEnter( keyEvent ) ) return false;

            if( keyEvent.getAction() == KeyEvent.ACTION_DOWN ) {

                switch (keyCode) {

                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // Left hands focus back to the schedule list, sending the program's id and
                        // the object itself.
                        action( "return_schedule", program.getId(), program);
                        break;

                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        mMainView.findViewById( R.id.playButton).requestFocus();
                        break;
                }
            }
            return true;
        } );

        return mMainView;
    }

    @Override
    public void showProduct(int id){
        // Asks for player controls to be shown before the base class opens the product.
        action("showPlayerControls", 0);
        super.showProduct( id );
    }

    @Override
    protected void onEvent(String action, long data, @Nullable Intent param) {
        super.onEvent(action, data, param);
        switch (action){

            case "show_program":
                mMainView.setVisibility( View.VISIBLE );
                // param is used without a check, so a "show_program" sender must attach the
                // Program under "obj".
                program = (Program) param.getSerializableExtra("obj");
                schedule_id = data;
                // Resetting current drops any program that an earlier favourite call delivered.
                current = program;
                showSchedule();
                break;

            case "select_schedule":
                current_guide = (Schedule) param.getSerializableExtra("obj");
                break;

            case "epg_select_channel_archive":
            case "epg_select_channel":
                mMainView.setVisibility( View.VISIBLE );
                break;

            case "return_channel":
            case "categorie_focus":
                mMainView.setVisibility( View.GONE );
                break;

            case "select_info":
                // Only the panel whose schedule_id equals the event value takes focus.
                if( data == schedule_id ) select();
                break;
        }
    }

    private void select(){
        mMainView.findViewById(R.id.moreButton).requestFocus();
    }

    private void showSchedule(){
        // When there is a poster, width and height scaled from 400 and 300 are added to its URL as
        // ?w= and &h=. The old image is cleared in both branches, so an entry without a poster
        // shows none.
        String url = program.getImage("poster");
        if (url != null && ! url.isEmpty() ) {
            url += "?w="+GlobalVar.scaleVal(400)+"&h="+ GlobalVar.scaleVal(300);
            mImageView.setImageDrawable(null);
            Picasso.get().load(url).into(mImageView);
        }else{
            mImageView.setImageDrawable(null);
        }

        mTextView.setText(program.shortDescription);
        // An age of 16 shows as "16+"; 0 or less hides the badge.
        if (program.age >0 ) {
            mTextAge.setVisibility(View.VISIBLE);
            mTextAge.setText( program.age +"+" );
        }else{
            mTextAge.setVisibility(View.GONE);
        }
        // Uses only the first genre, plus the year with a localized suffix, joined by ", " only
        // when both exist: genres [Drama, Crime] with year 1994 give "Drama, 1994" followed by the
        // suffix.
        String text = "";
        if (program.genres!=null && program.genres.length>0 )
            text += program.genres[0].name;


        if (program.year!=null ){
            if (text.length()>0)
                text +=", ";
            text += program.year+ WinTools.getString(R.string.postfix_year);
        }
        mTextGenresYear.setText( text);

        // Each rating block is shown only for a positive rating and hidden otherwise.
        if ( program.ratingIMDB>0 ){
            TextView v = mMainView.findViewById(R.id.imdbVal);
            v.setText( String.valueOf( program.ratingIMDB) );
            mMainView.findViewById(R.id.imdbView).setVisibility( View.VISIBLE );
        }else
            mMainView.findViewById(R.id.imdbView).setVisibility( View.GONE );

        if ( program.ratingKinopoisk>0 ){
            TextView v = mMainView.findViewById(R.id.kpVal);
            v.setText( String.valueOf( program.ratingKinopoisk) );
            mMainView.findViewById(R.id.kpView).setVisibility( View.VISIBLE );
        }else
            mMainView.findViewById(R.id.kpView).setVisibility( View.GONE );

        mTextName.setText( program.name );

    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On key-down, up, down and left are consumed so focus cannot leave the panel that way;
        // right and all other keys, and every key-up, are passed on as unconsumed.
        if ( event.getAction() == KeyEvent.ACTION_DOWN) {
            switch ( event.getKeyCode() ) {

                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_UP:
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left on the more button sends "return_epg" only once a program has been
                    // shown.
                    if ( mMainView.findViewById(R.id.moreButton).isFocused() ){
                        if (program!=null)
                            action("return_epg", schedule_id);
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Right moves focus from more to play, yet still reports the key as unhandled.
                    if ( mMainView.findViewById(R.id.moreButton).isFocused() )
                        mMainView.findViewById( R.id.playButton).requestFocus();
                    return false;
                default:
                    return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Callback for the favourite calls; keeps the returned program so the next button press uses
     * its favourite state.
     */
    public void onLoad(Program program){
        current = program;
    }

    @Override
    public void onError(int status, Message msg) {
        // API failures are handed to the global error handler.
        GlobalVar.GlobalVars().error(msg, 2);
    }
}
