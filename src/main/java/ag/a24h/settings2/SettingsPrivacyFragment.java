/*
 * Shows the privacy document by setting the inherited url to Users.network.privacy before the
 * parent loads it; a "url" argument, when arguments exist, replaces that value.
 */
package ag.a24h.settings2;

import ag.a24h.api.Users;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

public class SettingsPrivacyFragment extends SettingsTextViewFragment {


    public SettingsPrivacyFragment() {
        super();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        url = Users.network.privacy;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
