package ag.a24h.settings2;

import ag.a24h.api.Users;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

/**
 * Text page showing the current network's terms of use.
 */
public class SettingsTermsFragment extends SettingsTextViewFragment {

    public SettingsTermsFragment() {
        super();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before the superclass builds the view and loads it.
        url = Users.network.terms;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
