/*
 * Takes the result of a favorite toggle for ProgramViewFragment. A loaded program replaces the
 * fragment's current one and refreshes its favorite icon, and an error is shown through GlobalVar
 * with 2L.
 */
package ag.a24h.v5.program;

import ag.a24h.api.Message;
import ag.a24h.api.models.Program;
import ag.common.tools.GlobalVar;

class FavoriteLoader implements Program.LoaderOne {
    private final ProgramViewFragment fragment;
    FavoriteLoader(ProgramViewFragment fragment ) {
        this.fragment = fragment;
    }

    @Override
    public void onLoad(Program nProduct) {
        fragment.nCurrentProduct = nProduct;
        fragment.updateView();
    }

    @Override
    public void onError(int code, Message message) {
        GlobalVar.GlobalVars().error(message, 2L);
    }
}
