/*
 * Handles the result of creating a profile from ProfileTypeFragment. On success it records a
 * back-page metric with that fragment's init_count and passes "ExitCreateProfile" to its action;
 * on failure it reports the error.
 */
package ag.a24h.v4.login;

import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

class ProfileCreateCallback implements Profiles.LoadProfile{
    final ProfileTypeFragment fragment;

    ProfileCreateCallback(ProfileTypeFragment frg){
        fragment = frg;
    }

    @Override
    public void onLoad(Profiles profiles) {
        Metrics.backPage(ProfileTypeFragment.init_count);
        fragment.action("ExitCreateProfile", 0);

    }

    @Override
    public void onError(int code, Message error) {
        GlobalVar.GlobalVars().error(error, 4L);
    }

}
