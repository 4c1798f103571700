/*
 * Fetches a VAST advertising document from a URL through the shared XMLTransport, parses the XML
 * text into XmlVast with the transport's GsonXml instance, and hands the inner vast object to a
 * LoadVast callback. Transport failures are forwarded unchanged, and XML parse failures become an
 * onError with code -1. Load time, ad counts and error tracker URLs are only logged.
 */
package ag.advertising;

import ag.a24h.api.Message;
import ag.advertising.models.XMLVastModels;
import ag.advertising.models.XmlData;
import ag.advertising.models.XmlVast;
import ag.advertising.utils.XMLTransport;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.stanfy.gsonxml.GsonXml;

public class VastLoader {
    private static final String TAG = VastLoader.class.getSimpleName();
    private static VastLoader vast;
    /**
     * Creates one shared loader on the first call and returns that same instance on later calls.
     */
    static VastLoader getInstance(){
        if(vast==null)
            vast = new VastLoader();
        return vast;
    }
    /**
     * Asynchronous: returns at once and reports through loadVast; with a null loadVast the result
     * is only logged.
     */
    public void load(final String url, final LoadVast loadVast){
        final long time = System.currentTimeMillis();
        Log.i(TAG, url);
        XMLTransport.getInstance().api(url, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(final String response) {
                Log.i(TAG, "load time: "+(System.currentTimeMillis() - time)+" url:"+url);
                XmlVast xmlVast = null;
                GsonXml gsonXml = XMLTransport.getInstance().getGsonXml();
                try {
                    xmlVast = gsonXml.fromXml(response, XmlVast.class);
                    // A response without ads is logged with each non-null error tracker URL;
                    // otherwise the number of ads is logged.
                    if(xmlVast.vast!=null&&xmlVast.vast.getAds().length==0) {
                            XMLVastModels.Tracker[] trackers = xmlVast.vast.getError();
                            for (XMLVastModels.Tracker t : trackers) {
                                if (t != null)
                                    Log.i(TAG, "error:" + t.url);
                            }
                        }
                    else
                        Log.i(TAG,"ads:"+(xmlVast.vast==null?"0":xmlVast.vast.getAds().length));
                    if(loadVast!= null) {
                        if(xmlVast.vast == null || xmlVast.vast.getAds().length==0) {
                            Log.i(TAG, "AdPlayDialog "+response);
                        }
                        // Called even when vast is null or holds no ads, so the callback must
                        // handle an empty result.
                        loadVast.onLoad(xmlVast.vast);
                    }
                }catch (JsonSyntaxException e){
                    Log.i(TAG,"AdPlayDialog: "+" error: "+e.getMessage());
                    e.printStackTrace();
                    // A parse failure is reported as code -1, with the exception message wrapped
                    // in a Message.
                    if(xmlVast==null && loadVast!= null) loadVast.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(final int code, final Message message) {
                if(loadVast!= null) loadVast.onError(code, message);
            }
        });
    }
    public interface LoadVast extends ResponseObject.LoaderResult{
        void onLoad(final XmlData vast);
    }
}
