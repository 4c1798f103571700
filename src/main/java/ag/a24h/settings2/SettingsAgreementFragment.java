/*
 * Shows the network's agreement text: it sets the inherited url to Users.network.agreement before
 * the parent text-view fragment builds its view.
 */
package ag.a24h.settings2;

import ag.a24h.api.Users;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SettingsAgreementFragment extends SettingsTextViewFragment
{
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		url = Users.network.agreement;
		return super.onCreateView( inflater, container, savedInstanceState);
	}
}
