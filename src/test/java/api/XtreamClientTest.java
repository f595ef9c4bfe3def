/*
 * Tests an Xtream client and the URL helpers against a local IPTV server, which is started before
 * each test and stopped after it. Each client call returns a future, and the JSON it yields is
 * checked for account status, live, film and series lists, categories and episodes. The stream
 * URLs the client builds are also fetched over HTTP. A wrong password must fail inside the future
 * with a 401, reserved characters in credentials must stay encoded in their part of the URL, and
 * the validator and parser must split or refuse input as asserted.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import app.iptv.util.UrlUtils;
import iptvserver.IptvServer;
import utils.XtreamUrls;
import validation.UrlValidationResult;
import xtream.QrScanResult;

/** The Xtream account, lists and URLs an import reads, against the IPTV stand-in server; the URL rules in front of it. */
@RunWith(RobolectricTestRunner.class)
public class XtreamClientTest {
    private IptvServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 is requested, so every address in the tests is read back from server.url() rather
        // than fixed.
        server = new IptvServer(0, Paths.get("stubs/iptvserver"), "default");
        Context context = ApplicationProvider.getApplicationContext();
        // Both helpers keep a static Context, set here before any test calls them.
        UrlUtils.appContext = context;
        XtreamUrls.appContext = context;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void accountListsAndStreamsOfAnXtreamServer() throws Exception {
        XtreamClient client = new XtreamClient(server.url() + "/", "demo", "demo");
        // Only this first call is bounded, at thirty seconds, so a hung server fails here instead
        // of blocking the run.
        JSONObject account = client.getAccountInfo().get(30, TimeUnit.SECONDS);
        assertEquals("Active", account.getJSONObject("user_info").getString("status"));

        JSONArray live = client.getLiveStreams().get();
        JSONArray films = client.getVodStreams().get();
        JSONArray series = client.getSeries().get();
        assertTrue(live.length() > 0 && films.length() > 0 && series.length() > 0);
        assertTrue(client.getLiveCategories().get().length() > 0);
        JSONObject info = client.getSeriesInfo(series.getJSONObject(0).getInt("series_id")).get();
        assertTrue(info.getJSONObject("episodes").length() > 0);

        String streamUrl = client.buildLiveStreamUrl(live.getJSONObject(0).getInt("stream_id"));
        assertEquals(server.url() + "/live/demo/demo/" + live.getJSONObject(0).getInt("stream_id") + ".ts", streamUrl);
        HttpURLConnection stream = (HttpURLConnection) new URL(streamUrl).openConnection();
        // Opening the built URL shows the server serves it, not only that the string matches.
        assertEquals(200, stream.getResponseCode());
    }

    @Test
    public void aWrongPasswordFailsTheAccountRequest() throws Exception {
        try {
            new XtreamClient(server.url(), "demo", "wrong").getAccountInfo().get(30, TimeUnit.SECONDS);
            fail("wrong credentials accepted");
        } catch (ExecutionException e) {
            // Future.get wraps the client's failure in ExecutionException, so the cause's type and
            // its 401 message are checked.
            assertTrue(e.getCause() instanceof HttpStatusException);
            assertTrue(e.getCause().getMessage().contains("401"));
        }
    }

    @Test
    public void reservedCharactersInTheCredentialsStayInTheirPartOfTheUrl() {
        XtreamClient client = new XtreamClient(server.url(), "demo", "p#1 x");
        // In the path the hash becomes %23 and the space %20, so "p#1 x" neither cuts the URL at a
        // fragment nor breaks the segment.
        assertEquals(server.url() + "/movie/demo/p%231%20x/5.mp4", client.buildVodStreamUrl(5));
        android.net.Uri list = android.net.Uri.parse(UrlUtils.buildXtreamUrl(server.url(), "a&b", "p#1 x"));
        // Uri decodes query values, so reading back exactly "a&b" and "p#1 x" shows the ampersand
        // and hash were escaped.
        assertEquals("a&b", list.getQueryParameter("username"));
        assertEquals("p#1 x", list.getQueryParameter("password"));
    }

    @Test
    public void urlRulesSplitXtreamLinksAndRejectBadInput() {
        UrlValidationResult xtream = UrlUtils.validateUrl(" " + server.url() + "/get.php?username=demo&password=demo&type=m3u_plus");
        assertTrue(xtream.valid);
        assertEquals(1, xtream.urlType);
        QrScanResult parts = XtreamUrls.parseUrl((String) xtream.cleanedUrl);
        assertTrue(parts.valid);
        assertEquals(server.url(), parts.server);
        assertEquals("demo", parts.password);

        assertEquals(2, UrlUtils.validateUrl(server.url() + "/playlist.m3u").urlType);
        assertFalse(UrlUtils.validateUrl(server.url() + "/get.php?username=&password=x").valid);
        assertFalse(UrlUtils.validateUrl("just some words").valid);
        // Port 99999 is above 65535, the highest TCP port, so the link is refused.
        assertFalse(UrlUtils.validateUrl("http://example.com:99999/list.m3u").valid);
        assertEquals("http://example.com/list.m3u", UrlUtils.validateUrl("example.com/list.m3u").cleanedUrl);
        // A password of a single space counts as missing.
        assertFalse(XtreamUrls.validate(server.url(), "demo", " ").valid);
    }
}
