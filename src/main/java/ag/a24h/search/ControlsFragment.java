/*
 * An on-screen search keyboard with voice input, plus the results list. Tabs built from the
 * application's keyboard charsets fill a six-column character grid. A grid click, a typed hardware
 * key or a voice result changes the text through addChar or showText. Every change runs search,
 * which cancels the previous request, clears the results and sends a new request once the trimmed
 * text has at least three characters. onLoad numbers the results and hands them to
 * SearchViewFragment, and a result click opens the video or program and logs analytics. lastView
 * keeps focus across D-pad moves between the controls and the results.
 */
package ag.a24h.search;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.Api;
import ag.a24h.api.Message;
import ag.a24h.api.models.SearchResult;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.v4.holders.ButtonHolders;
import ag.a24h.v4.holders.NumberHolders;
import ag.common.data.DataObjectAdapter;
import ag.common.data.DataSource;
import ag.common.models.JObject;
import ag.common.models.Simple;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.Grid;
import ag.common.widget.ListHorizontal;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Locale;

public class ControlsFragment extends Base24hFragment implements SearchResult.Loader {

    private final int[] aCharType = new int[]{1, 2, 3};
    /**
     * Request code that onActivityResult matches to pick out speech recognition results.
     */
    private final int REQ_CODE_SPEECH_INPUT = 100;
    private ImageButton buttonVoice;
    private TextView mSearchText;
    private SearchViewFragment searchViewFragment;
    private ApiViewAdapter mCharTypes;
    private ApiViewAdapter mCars;
    private Grid mCharGrid;
    /**
     * Incremented on each voice prompt and sent as the metric value.
     */
    private long input_voice = 0;
    /**
     * Time of the last typed key that was accepted; keys that come within 10 ms of it are not
     * added to the text.
     */
    private long lastTime = 0;
    /**
     * Text being edited; showText copies it into mSearchTextValue, which is what gets displayed
     * and searched.
     */
    private String mValue = "";
    private String mSearchTextValue = "";
    /**
     * Handle of the current search request, cancelled before the next one starts.
     */
    private DataSource.dataClient client;

    /**
     * Null while a search is pending or after an error, and it gates DPAD_RIGHT in
     * dispatchKeyEvent.
     */
    private SearchResult[] searchResult;
    /**
     * View that had focus when DPAD_RIGHT was pressed; DPAD_LEFT and the root's focus listener
     * return focus to it.
     */
    private View lastView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_search_controls, container, false);
        init();
        buttonVoice = mMainView.findViewById(R.id.voice);
        buttonVoice.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                buttonVoice.setColorFilter(Color.parseColor("#606060"));
            else
                buttonVoice.setColorFilter(Color.parseColor("#AAEEEEEE"));
        });

        buttonVoice.setOnClickListener(v -> promptSpeechInput());
        mSearchText = mMainView.findViewById(R.id.textSearch);

        mCharGrid = mMainView.findViewById(R.id.charsList);
        mCharGrid.setLayoutManager(new GridLayoutManager(getContext(), 6));
        ListHorizontal charTypes = mMainView.findViewById(R.id.charTypes);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        charTypes.setLayoutManager(mLayoutManager);

        // One tab per charset, with the index as its id; three charsets give ids 0, 1 and 2, and
        // that id picks the characters through getKeyboardChar. At least one charset is needed,
        // because aTypes[0] is read below.
        String[] charsets = a24hApplication.getApplication().getKeyboardCharsets();
        Simple[] aTypes = new Simple[charsets.length];
        int i = 0;
        for (String title: charsets){
            aTypes[i] = new Simple(i, title);
            i++;
        }

        mCharTypes = new ApiViewAdapter(aTypes, (v, object, focus) -> {
            // When the tab view is not selected and updateFocus() returns true, the event is
            // dropped; otherwise both focus and click rebuild the grid for that tab's charset.
            if (!v.isSelected() && mCharTypes.updateFocus())
                return;
                showChars(a24hApplication.getApplication().getKeyboardChar(object.getId()));
        }, ButtonHolders.class , (int) aTypes[0].getId(), true);
        charTypes.setAdapter(mCharTypes);
        // The first tab is marked selected once its holder exists.
        focusFirst(0);

        if (getActivity() != null) {
            searchViewFragment = new SearchViewFragment();
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.grid_search, searchViewFragment).commit();
            // A result with a video opens the video; any other result is treated as a program, so
            // its program field must be set.
            searchViewFragment.setOnItemViewClickedListener((baseViewHolder, item, rowViewHolder, row) -> {
                SearchResult search = (SearchResult) item;
                if (search.video != null) {
                    Metrics.event("search_video", search.video.getId());
                    showVideo(search.video.getId());
                } else {
                    Metrics.event("search_program", search.program.getId());
                    showProduct((int) search.program.getId());
                }

                Bundle bundle = new Bundle();
                bundle.putString("SDK", String.valueOf(Build.VERSION.SDK_INT));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, (search.video != null) ? search.video.name : search.program.name);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, (search.video != null) ? "video" : "program");
                // The analytics item id is the name with a "vod-" or "prg-" prefix, not the
                // numeric id.
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, (search.video != null) ? "vod-" + search.video.name : "prg-" + search.program.name);
                a24hApplication.getFireBaseAnalytics().logEvent(("search"), bundle);

                Answers.getInstance().logSearch(new SearchEvent()
                        .putQuery(this.mSearchTextValue)
                        .putCustomAttribute("type", (search.video == null) ? "program" : "video")
                        .putCustomAttribute("name", (search.video != null) ? search.video.name : search.program.name)
                        .putCustomAttribute("open", "true"));

            });
        }

        // When the root view itself gains focus, focus goes back to the control remembered in
        // lastView.
        mMainView.setOnFocusChangeListener((view, b) -> {
            if (b && lastView != null) {
                lastView.requestFocus();
            }
        });

        return mMainView;
    }

    /**
     * Polls every 100 ms until the first tab's holder is laid out, and gives up after the attempt
     * with c = 100, which makes 101 tries or about 10 s. It marks the tab selected but does not
     * focus it.
     */
    private void focusFirst(int c) {
        if (c > 100)
            return;
        ListHorizontal charTypes = mMainView.findViewById(R.id.charTypes);
        RecyclerView.ViewHolder vh = charTypes.findViewHolderForAdapterPosition(0);
        if (vh != null)  {
            vh.itemView.setSelected(true);

        } else {
            new Handler().postDelayed(() -> focusFirst(c+1), 100l);
        }
    }

    /**
     * The recognizer reports back through onActivityResult with REQ_CODE_SPEECH_INPUT; when no
     * recognizer can be started, an error is shown and focus returns to the voice button.
     */
    private void promptSpeechInput() {
        Metrics.event("input_voice", input_voice++);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException | NullPointerException a) {
            Metrics.event("input_voice_error", 0);
            buttonVoice.requestFocus();
            GlobalVar.GlobalVars().error(new Message(WinTools.getActivity().getResources().getString(R.string.speech_not_supported)), 4l);
        }
    }

    /**
     * Retries once per second, with no limit, until the voice button takes focus.
     */
    private void buttonVoiceRequestFocus() {
        new Handler().postDelayed(() -> {
            if (!buttonVoice.requestFocus())
                buttonVoiceRequestFocus();
        }, 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This runs before the request code is checked, so an exit_to_play result from any started
        // activity is passed up and closes this activity.
        if(ActivityResult.getValue(resultCode) == ActivityResult.exit_to_play) {
            if (getActivity() != null) {
                getActivity().setResult(ActivityResult.exit_to_play.index());
                getActivity().finish();
            }
        }

        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                if (resultCode == Activity.RESULT_OK && null != data) {

                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (result != null && result.size() > 0) {
                        // The first candidate replaces the whole text instead of being appended,
                        // and a search starts; focus goes back to the voice button even when there
                        // is no candidate.
                        mValue = result.get(0);
                        showText(mValue);
                    }
                    buttonVoiceRequestFocus();
                }
                break;
            }

        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Only key-down events are handled here; all others go to the superclass.
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(keyEvent);

        boolean handled = false;

        // An accepted letter or digit is lowercased and sent as an addChar action, so onEvent does
        // the actual append.
        if (System.currentTimeMillis() - lastTime > 10) {
            lastTime = System.currentTimeMillis();
            char pressedKey = (char) keyEvent.getUnicodeChar();
            Log.i(TAG, "pressedKey:" + pressedKey);
            if ((pressedKey >= 'а' && pressedKey <= 'я')
                    || (pressedKey >= 'А' && pressedKey <= 'Я')
                    || (pressedKey >= 'a' && pressedKey <= 'z')
                    || (pressedKey >= 'A' && pressedKey <= 'Z')
                    || (pressedKey >= '0' && pressedKey <= '9')) {
                String key = String.valueOf(pressedKey).toLowerCase();
                if (key.length() == 1) {
                    handled = true;
                    action("addChar", 0, new PressChar(key));
                }
            }
        }

        // Arrow keys are checked even after a character was handled.
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (getActivity() != null)
                    lastView = getActivity().getCurrentFocus();
                // consume the key while there are no results to move to
                return searchResult == null || searchResult.length == 0;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (lastView != null) {
                    lastView.requestFocus();
                    lastView = null;
                    return true;
                }
                break;
        }

        return handled;
    }

    /**
     * Each item's id is its index in aCars, so a click maps straight back to items[id]; an empty
     * aCars makes items[0] throw.
     */
    private void showChars(String[] aCars) {
        Simple[] items = new Simple[aCars.length];
        for(int i = 0;i < aCars.length;i++){
            items[i] = new Simple(){
                @Override
                public long getId() {
                    return this.id;
                }
            };
            items[i].name = aCars[i];
            items[i].id = i;
        }

        mCars = new ApiViewAdapter(items, (v, object, focus) -> {
            // An unselected view first marks itself selected, unless updateFocus() returns true,
            // which drops the event; only a click appends the character.
            if (!v.isSelected()) {
                if (mCars.updateFocus())
                    return;
                v.setSelected(true);
            }

            if (focus == FocusType.click)
                addChar(items[(int) object.getId()].name);
        }, NumberHolders.class, (int) items[0].getId(), false);
        mCharGrid.setAdapter(mCars);
    }

    private void addChar(final String text) {
        // "_" adds a space and "<" deletes the last character, doing nothing on empty text;
        // anything else is appended, so "ab" with "<" becomes "a" and then "_" gives "a ".
        switch (text) {
            case "_":
                mValue += " ";
                break;
            case "<":
                if (mValue.length() > 0)
                    mValue = mValue.substring(0, mValue.length() - 1);
                break;
            default:
                mValue += text;

        }

        showText(mValue);
    }

    private void showText(String text) {
        mSearchTextValue = text;
        mSearchText.setText(text);
        search();
    }

    private void search() {
        // Results are reset and the list cleared before any new request, so text that is too short
        // leaves the list empty.
        searchResult = null;
        if (client != null)
            client.cancel();

        ((DataObjectAdapter)searchViewFragment.getAdapter()).setData(new SearchResult[0]);

        // Length is measured on the trimmed text, so "  ab " counts as 2 and sends no request,
        // while a sent request carries the text untrimmed.
        if (mSearchTextValue.trim().length() >= 3) {
            client = Api.search(mSearchTextValue, ControlsFragment.this);
        }
    }

    @Override
    protected void onEvent(String command, long value, Intent intent) {
        super.onEvent(command, value, intent);
        switch (command) {
            case "addChar":
                PressChar pc = (PressChar) intent.getSerializableExtra("obj");
                if(pc!=null)
                    addChar(pc.key);
                break;
            case "selectSearchItem":
                break;
            case "show_product_card":
                // value carries the product id, narrowed to int.
                showProduct((int) value);
                break;
        }
    }

    @Override
    public void onError(int code, Message data) {
        // The error is only shown; searchResult stays null until the next search succeeds.
        GlobalVar.GlobalVars().error(data, 2l);
    }

    @Override
    public void onLoad(SearchResult[] searchResult) {
        this.searchResult = searchResult;
        // An empty result leaves the list empty, since search already cleared it.
        if (searchResult.length == 0)
            return;
        int index = 0;
        // Ids are overwritten with the positions 0 to n-1 in the order received.
        for (SearchResult sr : searchResult)
            sr.id = index++;
        ((DataObjectAdapter)searchViewFragment.getAdapter()).setData(searchResult);
    }

    /**
     * Payload of the addChar action, holding one lowercase character; getId returns 0 for every
     * instance.
     */
    public static class PressChar extends JObject {
        @SerializedName("key")
        final String key;

        PressChar(String key){
            this.key = key;
        }

        @Override
        public long getId() {
            return 0;
        }
    }

}
