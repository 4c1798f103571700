/*
 * Lists the available profile types horizontally and creates a profile of the clicked type. load
 * asks Profiles.types for the types and onLoad builds the adapter, so load must come after
 * onCreateView has set up the list and description views. Focusing a type shows its description.
 * Clicking calls Profiles.create with ProfileCreateCallback, which leaves the screen on success.
 * init_count goes up when the view is created and down on back.
 */
package ag.a24h.v4.login;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.common.Base24hFragment;
import ag.a24h.v4.holders.ProfileHolders;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListHorizontal;
import ag.counters.Metrics;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ProfileTypeFragment extends Base24hFragment implements Profiles.LoadProfilesType {
    private ListHorizontal mProfileList;
    private TextView profileDescription;
    private ApiViewAdapter mProfileListAdapter;

    public ProfileTypeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Metrics.page("profile_type", String.valueOf(init_count++));
        mMainView = inflater.inflate(R.layout.fragment_login_profile_type, container, false);
        profileDescription= mMainView.findViewById(R.id.profile_description);
        mProfileList = mMainView.findViewById(R.id.profileListType);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        mProfileList.setLayoutManager(manager);


        return mMainView;
    }



    public void load(){
        Profiles.types(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
         // Back always leaves the creation flow through the same "ExitCreateProfile" action that a
         // successful create uses.
         if (GlobalVar.isBack(event)) {
            Metrics.back("profile", String.valueOf(init_count--));

            action("ExitCreateProfile", 0);

            return true;
        }
        return false;

    }


    @Override
    public void onError(int code, Message error) {
        GlobalVar.GlobalVars().error(error, 2L);
    }

    @Override
    public void onLoad(Profiles.Profile[] profiles) {
        // A null or empty result leaves the list without an adapter.
        if (profiles==null || profiles.length==0) return;

        mProfileListAdapter =  new ApiViewAdapter<>(profiles,(itemView, obj, type) -> {
            // Events on an unselected item are dropped when updateFocus() returns true; otherwise
            // the description follows the focused type.
            if (!itemView.isSelected() && mProfileListAdapter.updateFocus()) return;

            profileDescription.setText(((Profiles.Profile)obj).description);
            if (type==FocusType.click){
                Metrics.event("create_profile", obj.getId());

                Profiles.create(obj.getId(),new ProfileCreateCallback(this));
            }
        }, ProfileHolders.class, (int) profiles[0].getId(), true);

        mProfileList.setAdapter(mProfileListAdapter);
    }

}
