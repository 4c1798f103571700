/*
 * Lists every packet in Packet.packets through SubscriptionsFragment.ListAdapter, so each row
 * shows price, period and subscription state just as on the subscriptions screen. When a row gains
 * focus, its "select_menu" event puts that packet's description in the text view. Clicking a row
 * raises "show_packet", which opens Settings2Activity on page 202 for that packet. Results from
 * that activity go only to the superclass, so the list is not redrawn on return.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.models.Packet;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObject;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class TariffFragment extends Base24hFragment {
    private TextView description;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_tariff, container, false);
        RecyclerView list = (RecyclerView) mMainView.findViewById(R.id.tariffs);
        description = (TextView) mMainView.findViewById(R.id.description);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mMainView.getContext());

        list.setLayoutManager(layoutManager);

        // The array is read once at creation; the adapter is never given a newer one afterwards.
        Packet[] packets = Packet.packets;

        SubscriptionsFragment.ListAdapter listAdapter = new SubscriptionsFragment.ListAdapter(packets);

        list.setAdapter(listAdapter);

        return mMainView;
    }

    @Override
    protected void onEvent(String action, long value, Intent data) {
        super.onEvent(action, value, data);
        switch (action) {
            case "select_menu":
                // The extra must be a DataObject or absent, or the cast throws; only Packet
                // objects change the description.
                DataObject obj = (DataObject) data.getSerializableExtra("obj");
                if(obj instanceof Packet)
                    description.setText(((Packet)obj).description);
                break;

            case "show_packet":
                Intent intent = new Intent(getActivity(), Settings2Activity.class);
                intent.putExtra("page", 202);
                intent.putExtra("obj", data.getSerializableExtra("obj"));
                startActivityForResult(intent, 100);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // No result code is handled here, unlike SubscriptionsFragment, which redraws on result 4.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
