/*
 * Shows the account's devices in a two-column grid and deletes whichever one the user clicks.
 * onCreate sets up the grid and a default result, then loadData fetches the list asynchronously,
 * builds the adapter with the current device as its active item, and schedules selectActiveDevice
 * to move focus onto it. The activity result tells the caller what happened: 1 by default, 4 when
 * a device is already registered at start or none was registered at delete time, and 1 or the
 * exit_app index when this device itself was deleted. Every successful delete finishes the
 * activity.
 */
package ag.a24h;

import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.models.DeviceList;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.v4.holders.DeviceHolder;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.Grid;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;

import es.dmoral.toasty.Toasty;

/**
 * Список уже добавленных устройств, выбор устройства удаляет его
 */

public class DeviceActivity extends EventsActivity {
   Grid mDeviceView;
   ApiViewAdapter mApiViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        // init_count is post-incremented, so the page is reported with the count before this open
        // and the counter then moves on by one.
        Metrics.page ( "device", String.valueOf(init_count++));

        findViewById(R.id.btnExit).setOnClickListener(v -> finish());

        mDeviceView = findViewById(R.id.deviceView);
        mDeviceView.setLayoutManager(new GridLayoutManager(this, 2));

        setResult(1);
        if(Device.device != null) {
            ((TextView)findViewById(R.id.device_title)).setText(getResources().getString(R.string.device_title));
            ((TextView)findViewById(R.id.device_description)).setText(getResources().getString(R.string.device_description));
            ((TextView)findViewById(R.id.btnExit)).setText(getResources().getString(R.string.device_cancel));
            setResult(4);
        }

        loadData();
    }

   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
       int action = event.getAction();
       if (action != KeyEvent.ACTION_DOWN)
           return super.dispatchKeyEvent(event);

       // Back closes the list without deleting anything, so the caller gets whatever result was
       // last set.
       if ( GlobalVar.isBack( event )) {
            finish();
           return true;
       }

       if ( GlobalVar.isEnter( event )) {
           return super.dispatchKeyEvent(event);
       }
       return super.dispatchKeyEvent(event);
   }


    private void loadData() {

        DeviceList.list(new DeviceList.loadDevices() {
            @Override
            public void onLoad(DeviceList[] devices) {
                // An empty or missing list returns here, so the grid never gets an adapter and
                // mApiViewAdapter stays unset.
                if(devices == null || devices.length == 0) return;
                long dev_id;
                // The item to focus is the registered device, or the first in the list when this
                // device is not registered yet; for example, with no Device.device and devices
                // with ids 7 and 9, item 7 is focused.
                if(Device.device == null)
                  dev_id = (int) devices[0].getId();
                else
                   dev_id = Device.device.getId();


                mApiViewAdapter =  new ApiViewAdapter<>(devices, (v, tag, action) -> {
                    // Only clicks delete a device; focus changes on the items pass through without
                    // effect.
                    if(action != FocusType.click) return;
                    DeviceList selected = (DeviceList) tag;
                    selected.delete(new DeviceList.loadDevice () {
                        @Override
                        public void onLoad(DeviceList device) {
                            Metrics.event ( "delete", 0L);
                            // After the server confirms the delete there are three outcomes: an
                            // unregistered device returns 4; deleting this very device clears the
                            // stored device id and phone, shows a logout toast and returns 1, or
                            // the exit_app index when opened with the settings extra; deleting
                            // another device keeps the result set in onCreate.
                            if(Device.device == null) { // еще не зарегестрирован
                                setResult(4);
                            } else if( Device.device.id.equals(selected.id) ) {
                                GlobalVar.GlobalVars().setPrefStr ( "device_id_24h", "" );
                                Toasty.info( DeviceActivity.this.getBaseContext(), getResources().getString(R.string.device_logout), Toast.LENGTH_LONG ).show();
                                GlobalVar.GlobalVars().setPrefStr ( "phone24h", "");
                                setResult(1);
                                if(getIntent().getBooleanExtra("settings", false)) {
                                    setResult(ActivityResult.exit_app.index());
                                }
                            }
                            finish();
                        }

                        @Override
                        public void onError(int code, Message error) {
                            // This callback does not finish the activity, so after a failed delete
                            // the list stays on screen.
                            GlobalVar.GlobalVars().error ( error, 2L);
                        }
                    });
                }, DeviceHolder.class, dev_id, true );
                // The adapter exists only from this point, and selectActiveDevice reads it, so
                // focusing must be scheduled after this line.
                mDeviceView.setAdapter( mApiViewAdapter );


                long id = dev_id;
                // The 10 ms delay lets the RecyclerView lay out the new adapter before the focused
                // holder is looked up.
                new Handler().postDelayed(() -> {selectActiveDevice( id );}, 10);
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error ( error, 2L);
            }
        } );

    }

    /**
     * Focuses the grid item whose stable id is activeDevice. If its holder is not bound yet,
     * because it is off screen or not laid out, it scrolls to that id's adapter position and tries
     * again 10 ms later, repeating until the holder exists.
     */
    final void selectActiveDevice (long activeDevice) {
        JViewHolder viewHolder = (JViewHolder) mDeviceView.findViewHolderForItemId(activeDevice);
        if(viewHolder == null) {
            long index = mApiViewAdapter.getPositionId(activeDevice);
            mDeviceView.scrollToPosition((int) index);
            new Handler().postDelayed(() -> {selectActiveDevice( activeDevice );}, 10);
        } else {
            viewHolder.itemView.requestFocus();
        }
    }
}
