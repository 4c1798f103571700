/*
 * Settings exit page with two buttons. exit_button logs out; disconnect_device opens the device
 * list in settings mode for request code 1 on the host activity. Logout tells the application,
 * records a metric and blanks the saved token, device id and phone. If no device is known, it
 * finishes the host with exit_app; otherwise it asks the server to delete the device. Success
 * clears the token, refreshes the app, shows a toast and finishes with exit_app, and failure exits
 * the app anyway.
 */
package ag.a24h.settings2;

import ag.a24h.DeviceActivity;
import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.models.DeviceList;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

public class SettingsExitFragment extends Base24hFragment 
{
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mMainView = inflater.inflate(R.layout.fragment_settings_exit, container, false);
		
		init();

		mMainView.findViewById(R.id.exit_button).setOnClickListener( (view) -> logout() );
		// расширенное отключение устройства
		mMainView.findViewById(R.id.disconnect_device).setOnClickListener( (view) -> {
			Intent intent = new Intent(getActivity(), DeviceActivity.class);
			// переходим к списку устройтв
			intent.putExtra("settings",true);
			if (null != getActivity())
				getActivity().startActivityForResult(intent, 1);
		});

		// all buttons align to text start
		mMainView.findViewById(R.id.exit_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
		mMainView.findViewById(R.id.disconnect_device).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

		return mMainView;
	}

	private void logout() {
		try {
			// The device is read before application_logout runs, so the delete below uses the
			// device that was current when the button was pressed.
			DeviceList device = Device.device;

			if( a24hApplication.getSelf() != null )
				a24hApplication.getSelf().application_logout();

			Metrics.event("logout", 0);

			// Preferences are blanked before the server call, so the saved login is cleared even
			// if the delete never returns.
			GlobalVar.GlobalVars().setPrefStr( "token", "");
			GlobalVar.GlobalVars().setPrefStr( "device_id_24h", "");
			GlobalVar.GlobalVars().setPrefStr( "phone24h", "");

			if ( null == device)
			{
				if ( null != getActivity()) {
					getActivity().setResult(ActivityResult.exit_app.index());
					getActivity().finish();
				}
                return;
			}

			device.delete(new DeviceList.loadDevice() {
				@Override
				public void onLoad(DeviceList item) {
					Auth.currentToken = null;
					Log.i(TAG, "logout: " + item.id) ;
					Log.i(TAG, "A24hWidget update:");

					// The same preferences are blanked again after the delete succeeds, then the
					// app is refreshed.
					GlobalVar.GlobalVars().setPrefStr( "token", "" );
					GlobalVar.GlobalVars().setPrefStr( "device_id_24h", "" );
					GlobalVar.GlobalVars().setPrefStr( "phone24h", "" );

					GlobalVar.GlobalVars().app().updateApplication();

					if ( null != getActivity()) {
						Toasty.info(getActivity(), getResources().getString(R.string.device_logout), Toast.LENGTH_LONG).show();
						getActivity().setResult(ActivityResult.exit_app.index());
						getActivity().finish();
					}
				}

				@Override
				public void onError(int code, Message answer) {
					// On failure the token is still cleared and the app exits; this activity gets
					// no exit_app result.
					Auth.currentToken = null;
					Log.i(TAG, "delete:" + code );
					// выходим не зависимо от ошибки !!!
					GlobalVar.GlobalVars().app().onExitApp();
				}
			});
		} catch ( RuntimeException e) {
			// Any RuntimeException from the steps above is caught and only printed, so it never
			// reaches the click handler.
			e.printStackTrace();
		}
	}
}
