/*
 * Checks the path the system's search takes into the app. A search intent, limited to this
 * package, is resolved to its activity, and that activity's searchable XML is read for the
 * suggestion authority. The manifest must map that authority to VideoSearchProvider. The provider
 * is then queried as the search would query it, and the result is checked at the server (the
 * URL-encoded text) and in the cursor's single row.
 */
package ag.gorod.tv;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import ag.start.AppDriver;
import ag.start.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The system's search asks the app's suggestion provider, which the launcher names in its searchable. */
public class VideoSearchProviderTest extends AppTest {

    @Test
    public void providerAnswersASuggestionQuery() throws Exception {
        home();
        Application ctx = RuntimeEnvironment.getApplication();
        PackageManager pm = ctx.getPackageManager();
        // GET_META_DATA is needed, or activityInfo.metaData is null and the searchable's resource
        // id cannot be read.
        ActivityInfo launcher = pm.resolveActivity(new Intent(Intent.ACTION_SEARCH).setPackage(ctx.getPackageName()),
                PackageManager.GET_META_DATA).activityInfo;
        assertEquals(TvLoginActivity.class.getName(), launcher.name);
        // The meta-data value is the resource id of the searchable XML.
        String authority = suggestAuthority(ctx, launcher.metaData.getInt("android.app.searchable"));
        ProviderInfo info = pm.resolveContentProvider(authority, 0);
        assertNotNull(authority, info);
        assertEquals(VideoSearchProvider.class.getName(), info.name);
        // Registers the provider under the authority so the resolver's query below reaches it.
        Robolectric.setupContentProvider(VideoSearchProvider.class, authority);

        Uri uri = Uri.parse("content://" + authority + "/search/search_suggest_query");
        // The " ?" selection takes the typed text as its only argument; try-with-resources closes
        // the cursor.
        try (Cursor c = ctx.getContentResolver().query(uri, null, " ?", new String[]{"evening news"}, null)) {
            // the whole text reaches the server (a raw space would end the request line)
            assertTrue(AppDriver.server().state().requests().stream().anyMatch(r -> r.startsWith("GET /search?") && r.contains("text=evening+news")));
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Evening News", c.getString(c.getColumnIndexOrThrow("suggest_text_1")));
            // The intent data id names the programme the suggestion opens.
            assertEquals("program/2", c.getString(c.getColumnIndexOrThrow("suggest_intent_data_id")));
        }
    }

    /**
     * Expects the searchable element to be the first start tag, so the loop stops there.
     */
    private static String suggestAuthority(Application ctx, int xml) throws Exception {
        XmlResourceParser p = ctx.getResources().getXml(xml);
        while (p.next() != XmlPullParser.START_TAG) {
            // skip to <searchable>
        }
        // The attribute is read from the android namespace.
        return p.getAttributeValue("http://schemas.android.com/apk/res/android", "searchSuggestAuthority");
    }
}
