package iptvserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.Test;

/** The start command's stand-in server answers an Xtream login and the M3U from its data. */
public class IptvServerTest {

    @Test
    public void answersAccountInfoAndM3uFromItsData() throws IOException {
        IptvServer server = new IptvServer(0, Paths.get("stubs/iptvserver"), "default");
        try {
            String account = get(server.url() + "/player_api.php?username=demo&password=demo");
            assertTrue(account, account.contains("\"status\":\"Active\"") && account.contains("\"auth\":1"));
            HttpURLConnection wrong = (HttpURLConnection) new URL(server.url()
                    + "/player_api.php?username=demo&password=nope").openConnection();
            assertEquals(401, wrong.getResponseCode());

            String m3u = get(server.url() + "/get.php?username=demo&password=demo&type=m3u_plus&output=ts");
            assertTrue(m3u.startsWith("#EXTM3U"));
            assertTrue(m3u, m3u.contains("tvg-id=\"wave.news\"") && m3u.contains(server.url() + "/live/demo/demo/101.ts"));
            assertTrue(m3u, m3u.contains("/movie/demo/demo/203.mkv") && m3u.contains("/series/demo/demo/30111.mp4"));
        } finally {
            server.stop();
        }
    }

    private static String get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
