/*
 * Fills an info panel for the selected grid item and opens its product or video screen when it is
 * clicked, reacting to the "select_object" and "click_object" events. The "filter_type" extra of
 * the hosting activity's intent, read in onCreateView, decides whether the event's serialized
 * "obj" is treated as a Program or a Video. Each showInfo overload writes the name, age, two
 * ratings, description and a comma-joined info line into the views of mMainView, and hides the age
 * and rating views whose value is not positive.
 */
package ag.a24h.filters;

import ag.a24h.R;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.a24h.common.Base24hFragment;
import ag.counters.Metrics;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class InfoFragment extends Base24hFragment {


    private String filterType;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mMainView = inflater.inflate(R.layout.fragment_info, container, false);
        this.init();
        if (this.getActivity() != null) {
            // Read after inflation, so filterType stays null when the fragment has no activity
            // yet.
            this.filterType = this.getActivity().getIntent().getStringExtra("filter_type");
        }
        return mMainView;
    }


    @SuppressLint("SetTextI18n")
    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);
        switch (event) {
            case "select_object":
                if (getActivity() != null) {
                    // View work is posted to the UI thread through the activity; a filter type
                    // other than "program" or "video" changes nothing.
                    getActivity().runOnUiThread(() -> {
                        if (this.filterType.equals("program")) {
                            showInfo((Program) intent.getSerializableExtra("obj"));
                        }
                        if (this.filterType.equals("video")) {
                            showInfo((Video) intent.getSerializableExtra("obj"));
                        }
                    });
                }
                break;
            case "click_object":
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (this.filterType.equals("program")) {
                            // Programs open by id cast to int; videos also record a "show_video"
                            // metric before opening.
                            showProduct( (int)id);
                        }
                        if (this.filterType.equals("video")) {
                            Metrics.event("show_video", id);
                            showVideo( id);
                        }
                    });
                }
                break;
        }
    }

    /**
     * The info line holds genres joined by ", ", then each country and the year, each prefixed
     * with ", " when something precedes it. Genres Drama and Comedy with country France give "Drama, Comedy, France".
     */
    private void showInfo(Video prod) {
        if (getActivity() == null)
            return;
        StringBuilder data = new StringBuilder();
        if (prod.genres != null) {
            for (ag.a24h.api.models.system.Genre g : prod.genres) {
                if (data.length() > 0)
                    data.append(", ");
                data.append(g.name);
            }
        }
        if (prod.countries != null) {
            for (ag.a24h.api.models.system.Countrie c : prod.countries) {
                if (data.length() > 0)
                    data.append(", ");
                data.append(c.name);
            }
        }
        if (prod.year != null) {
            if (data.length() > 0)
                data.append(", ");
            data.append(prod.year).append(getString(R.string.postfix_year));
        }

        ((TextView) mMainView.findViewById(R.id.prodName)).setText(prod.name);
        // Age shows as, for example, "16+"; zero or less hides the badge.
        if (prod.age > 0) {
            ((TextView) mMainView.findViewById(R.id.prodAge)).setText(prod.age+"+");
            mMainView.findViewById(R.id.prodAge).setVisibility(View.VISIBLE);
        }
        else
        mMainView.findViewById(R.id.prodAge).setVisibility(View.GONE);

        // Each rating view shows only for a positive value.
        if (prod.ratingIMDB > 0) {
            ((TextView) mMainView.findViewById(R.id.imdbVal)).setText(String.valueOf(prod.ratingIMDB));
            mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
        }
        else
            mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);
        if (prod.ratingKinopoisk > 0) {
            ((TextView) mMainView.findViewById(R.id.kpVal)).setText(String.valueOf(prod.ratingKinopoisk));
            mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
        }
        else
            mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);

        // An empty or null short description falls back to the full description.
        String description = prod.shortDescription;
        if (description == null || description.length() == 0)
            description = prod.description;

        ((TextView) mMainView.findViewById(R.id.prodDescription)).setText(description);
        ((TextView) mMainView.findViewById(R.id.prodInfo)).setText(data.toString());
    }

    private void showInfo(Program prod) {
        if (getActivity() == null) {
            return;
        }
        // A missing program leaves the panel as it was.
        if (prod == null) {
            return;
        }
        // Each part gets a ", " prefix, and the first two characters are dropped afterwards. Year
        // 2010 with countries A and B gives ", 2010 г, A, B", shown as "2010 г, A, B", and no
        // parts give an empty line. Unlike the Video overload, the year comes first and there are
        // no genres.
        StringBuilder data = new StringBuilder();
        if (prod.year != null) {
            data.append(", ").append( prod.year ).append(" г");
        }
        if (prod.countries != null) {
            for (ag.a24h.api.models.system.Countrie c : prod.countries) {
                data.append(", ").append(c.name);
            }
        }
        // drop the leading ", "
        StringBuilder info = new StringBuilder(data.length() < 2 ? "" : data.substring(2));

        ((TextView) mMainView.findViewById(R.id.prodName)).setText(prod.name);

        if (prod.age > 0) {
            ((TextView) mMainView.findViewById(R.id.prodAge)).setText(prod.age+"+");
            mMainView.findViewById(R.id.prodAge).setVisibility(View.VISIBLE);
        }
        else
            mMainView.findViewById(R.id.prodAge).setVisibility(View.GONE);

        if (prod.ratingIMDB > 0) {
            ((TextView) mMainView.findViewById(R.id.imdbVal)).setText(String.valueOf(prod.ratingIMDB));
            mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
        }
        else
            mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);
        if (prod.ratingKinopoisk > 0) {
            ((TextView) mMainView.findViewById(R.id.kpVal)).setText(String.valueOf(prod.ratingKinopoisk));
            mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
        }
        else
            mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);

        // Programs use only the short description, with no fallback to the full one.
        String description = prod.shortDescription;
        ((TextView) mMainView.findViewById(R.id.prodDescription)).setText(description);


        ((TextView) mMainView.findViewById(R.id.prodInfo)).setText(info.toString());
    }


}
