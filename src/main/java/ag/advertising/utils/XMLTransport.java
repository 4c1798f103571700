/*
 * Sends HTTP GET requests for ad data and parses XML replies. api uses a fresh asynchronous client
 * for each request, with automatic redirects off. Any 3xx response therefore lands in onFailure,
 * which follows the Location header by hand, copies Set-Cookie values into the shared store and
 * recurses with the same callback. A successful body is decoded as UTF-8, saved in the static xml
 * field and passed to onLoad. rootTag and document parse text through a factory with external
 * entities disabled, and Vast maps VAST text onto XMLVastModels through one shared GsonXml
 * instance.
 */
package ag.advertising.utils;

import ag.a24h.api.Message;
import ag.advertising.models.XMLVastModels;
import ag.advertising.unique.AdFoxUnique;
import ag.common.data.ResponseObject;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.stanfy.gsonxml.GsonXml;
import com.stanfy.gsonxml.GsonXmlBuilder;
import com.stanfy.gsonxml.XmlParserCreator;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLTransport {
    private static XMLTransport transport;
    private static final String TAG = XMLTransport.class.getSimpleName();
    /**
     * Initial request at depth 0, so up to 20 follow-up requests are made; a 3xx at depth 20 goes
     * to onError with its status.
     */
    private static final int MAX_REDIRECTS = 20;
    /**
     * Body of the most recent successful response from any instance.
     */
    public static  String xml;

    private GsonXml gsonXml;

    public GsonXml getGsonXml() {
        return gsonXml;
    }

    public XMLTransport(){
        // The checked exception is wrapped, so a parser that cannot be created fails XML parsing
        // with an unchecked exception.
        XmlParserCreator parserCreator = () -> {
            try {
                return XmlPullParserFactory.newInstance().newPullParser();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };

        // The root element is kept as part of the mapped object, and repeated sibling elements
        // with the same name are collected into lists.
        gsonXml =  new GsonXmlBuilder()
                .setXmlParserCreator(parserCreator)
                .setSkipRoot(false)
                .setTreatNamespaces(true)
                .setSameNameLists(true)
                .setRootArrayPrimitive(false)
                .setPrimitiveArrays(false)
                .create();
    }

    public static XMLTransport getInstance(){
        // Lazily created shared instance; Vast uses it, while callers may also create their own
        // instances.
        if(transport == null)
            transport = new XMLTransport();
        return transport;
    }

    public void api(String url, ResponseObject.LoaderAll callback) {
        api(url, callback, 0);
    }

    private void api(String url, ResponseObject.LoaderAll callback, int redirects) {
        Log.i(TAG, "url:"+url);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent("AndroidTV");
        // The async client treats any status of 300 or above as a failure, so redirects arrive in
        // onFailure below.
        client.setEnableRedirects(false);
        PersistentCookieStore cookieStore = AdFoxUnique.getCookieStore();
        if(url.contains("buzzoola.com"))
            client.setEnableRedirects(false);
        List<Cookie> cookies = cookieStore.getCookies();
        Log.i(TAG, "cookie:start");
        for (Cookie cookie: cookies) {
        }
        client.setCookieStore(cookieStore);
        client.setTimeout(5*1000); // 5 сек.
        // Start time for the load time logged when the request fails.
        final long tmStart = (new Date()).getTime();
        Log.i(TAG, "isUrlEncodingEnabled:" + client.isUrlEncodingEnabled());
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] response) {
                for (Header header: headers){
                }
                String s = "";
                // A null body reaches onLoad as an empty string.
                if(response != null)
                    try {
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // StandardCharsets exists only from API 19; older devices decode with
                            // the platform default charset.
                            s = new String(response, StandardCharsets.UTF_8);
                        } else
                            s = new String(response);
                    }catch (OutOfMemoryError oe){
                        oe.printStackTrace();
                        // If decoding runs out of memory, neither callback is called.
                        return;
                    }
                try {
                    for (Cookie cookie: cookies) {
                    }

                    xml = s;
                }catch (OutOfMemoryError oe){
                    oe.printStackTrace();
                    return;
                }
                if(callback != null)
                    callback.onLoad(s);

            }

            @Override
            public void onFailure(int status, Header[] headers, byte[] response, Throwable throwable) {
                long loadTime = (new Date()).getTime();
                Log.i(TAG, "ERROR:"+url + " status:" + status + " loadTime:" + (loadTime - tmStart));
                Message message = new Message();
                // Only these three statuses are followed. Any other failure, or a redirect that is
                // not followed, falls through to onError with an empty Message.
                if(status == 307 || status == 302 || status == 301){
                    String rurl = url;
                    Uri ru = Uri.parse(rurl);
                    for (Header header: headers){
                        switch (header.getName()){
                            case "Location":
                                String location = header.getValue();
                                // an absolute Location is followed as is, a relative one stays on the same host
                                if (location != null && Uri.parse(location).isAbsolute())
                                    rurl = location;
                                else
                                    rurl = ru.getScheme() + "://" + ru.getHost() + location;
                                break;
                            case "Set-Cookie":
                                // HttpCookie.parse accepts the full "Set-Cookie: …" header text.
                                // Each cookie is stored under the request host, whatever domain
                                // attribute it carries.
                                List<HttpCookie> lCookie = HttpCookie.parse(header.toString());
                                for (HttpCookie cook : lCookie){
                                    BasicClientCookie cookie = new BasicClientCookie(cook.getName(), cook.getValue());
                                    cookie.setDomain(ru.getHost());
                                    cookieStore.addCookie(cookie);
                                }
                                break;
                        }
                    }

                    // Redirects recurse with the same callback. If the target equals the current
                    // URL, or too many hops were followed, the response is reported as an error instead.
                    if(!url.equals(rurl) && redirects < MAX_REDIRECTS) {
                        api(rurl, callback, redirects + 1);
                        return; // редирект
                    }
                }
                if(callback != null)
                    callback.onError(status, message);
            }
        });
    }

    // Parser factory that does not load external entities
    private static DocumentBuilderFactory secureFactory() {
        // Each feature is tried separately. A parser that rejects one keeps its default for that
        // feature, and entity-reference expansion is turned off either way.
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        try {
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        builderFactory.setExpandEntityReferences(false);
        return builderFactory;
    }

    /**
     * Returns the root element's tag name, or "" when the text is not well-formed XML.
     */
    public String rootTag(String text){
        DocumentBuilderFactory builderFactory = secureFactory();
        try{
            DocumentBuilder builder;
            Document document;
            builder = builderFactory.newDocumentBuilder();
            // Text is parsed as UTF-8 bytes.
            InputStream inputStream = new ByteArrayInputStream(text.getBytes("UTF-8"));
            document = builder.parse(inputStream);
            return document.getDocumentElement().getTagName();
        }catch (ParserConfigurationException e){
            e.printStackTrace();
        }catch (SAXException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the parsed DOM, or null on any parse or configuration failure.
     */
    public  Document document(String text) {
        DocumentBuilderFactory builderFactory = secureFactory();
        try{
            DocumentBuilder builder;
            builder = builderFactory.newDocumentBuilder();
            InputStream inputStream = new ByteArrayInputStream(text.getBytes("UTF-8"));
            return builder.parse(inputStream);
        }catch (ParserConfigurationException e){
            e.printStackTrace();
        }catch (SAXException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps VAST XML text onto XMLVastModels with the shared instance's GsonXml settings.
     */
    public static XMLVastModels Vast(String VastXML_Text){
        return getInstance().gsonXml.fromXml(VastXML_Text, XMLVastModels.class);
    }
}
