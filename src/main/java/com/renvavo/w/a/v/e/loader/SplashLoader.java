/*
 * Shows a splash layout and fills the shared static portal list before handing off to the next
 * activity. onCreate picks the source from mPanelURL.App_mod: a locally bundled JSON string or a
 * JSON document fetched over the network. Both loaders read the "portals" array, put a placeholder
 * entry first, pass the finished list to SpinnerUtilitis.buildUrlNameMap and then call
 * openActivity. Parse failures and network errors also call openActivity, so bad or missing data
 * does not stop the app from moving on.
 */
package com.renvavo.w.a.v.e.loader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.renvavo.w.a.v.e.id.PortalRepository;
import com.renvavo.w.a.v.e.id.SpinnerUtilitis;
import com.renvavo.w.a.v.e.mPanelURL;
import com.renvavo.w.a.v.e.network.NetworkCallback;
import com.renvavo.w.a.v.e.network.NetworkRequest;
import com.renvavo.w.a.v.e.network.PortalModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashLoader extends Activity {
    /**
     * Looks up a resource id by its name and type in this app's package; getIdentifier returns 0
     * when nothing matches. onCreate uses it with the type "layout".
     */
    public int getIDS(String name, Context context, String type) {
        return context
                .getResources()
                .getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Static, so it is shared across the process; each loader clears it before refilling, so a
     * second launch replaces the entries instead of appending duplicates.
     */
    public static ArrayList<PortalModel> list = new ArrayList<>();

    public void localloader() {
        Log.d("TAG**", "localloader: ");

        try {
            JSONObject rootObject = new JSONObject(PortalRepository.getportals(this));
            JSONArray portalsList = rootObject.getJSONArray("portals");

            list.clear();
            // The placeholder has id 0 and an empty url, and real portals start at index 1; a JSON
            // array of two portals gives a list of size three.
            list.add(new PortalModel(0, "Select Service", "", ""));

            for (int i = 0; i < portalsList.length(); i++) {
                JSONObject portalObject = portalsList.getJSONObject(i);

                // org.json opt getters fall back to defaults, so a portal with no "id" gets 0 and
                // missing text fields become empty strings rather than failing the whole load.
                int id = portalObject.optInt("id");
                String name = portalObject.optString("name");
                String url = portalObject.optString("url");
                String epgUrl = portalObject.optString("epg_url");
list.add(new PortalModel(id, name, url, epgUrl));
            }

            // Called only after the loop so the map sees every parsed entry.
            SpinnerUtilitis.buildUrlNameMap(list);

            openActivity(this, mPanelURL.NextActivity);

        } catch (Exception e) {
            // Without a portal list the app still goes on: the server can be typed.
            Log.e("TAG**", "localloader: portals unreadable", e);
            // If one element fails partway through, the list keeps the placeholder and whatever
            // portals were added before the failure.
            openActivity(this, mPanelURL.NextActivity);
        }

    }

    public void networloader() {
        // With "GOOGLE" the configured URL is used as it is; otherwise "mmm.json" is appended
        // directly, with no separator added, so the base must already end where the file name
        // belongs.
        String Url_mod = mPanelURL.Panel_mod.equals("GOOGLE")
                ? mPanelURL.mPanelURL
                : mPanelURL.mPanelURL + "mmm.json";

        // TrustManagerEnable becomes the request's allowAllSSLCerts flag for HTTPS connections.
        NetworkRequest fetcher = new NetworkRequest(mPanelURL.TrustManagerEnable);

        fetcher.fetchData(Url_mod, new NetworkCallback() {
            @Override
            public void onSuccess(String result) {
try {
                    JSONObject rootObject = new JSONObject(result);
                    JSONArray portalsList = rootObject.getJSONArray("portals");

                    list.clear();
                    list.add(new PortalModel(0, "Select Service", "", ""));

                    for (int i = 0; i < portalsList.length(); i++) {
                        JSONObject portalObject = portalsList.getJSONObject(i);

                        int id = portalObject.optInt("id");
                        String name = portalObject.optString("name");
                        String url = portalObject.optString("url");
                        String epgUrl = portalObject.optString("epg_url");

                        list.add(new PortalModel(id, name, url, epgUrl));
                    }

                    SpinnerUtilitis.buildUrlNameMap(list);
openActivity(SplashLoader.this, mPanelURL.NextActivity);
} catch (Exception e) {
                    Log.e("TAG**", "networloader: portals unreadable", e);
                    openActivity(SplashLoader.this, mPanelURL.NextActivity);
                }
            }

            @Override
            public void onError(String error) {
                // Timeouts, connection failures and non-200 responses all arrive here as text; the
                // splash still moves on.
                Log.e("TAG**", "networloader: " + error);
                openActivity(SplashLoader.this, mPanelURL.NextActivity);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getIDS("rtx_splash_loader", SplashLoader.this, "layout"));

// Only the exact value "HARDCODE" selects the local string; any other value uses the network.
if (mPanelURL.App_mod.equals("HARDCODE")) {
localloader();
} else {
networloader();
}
    }

    /**
     * Loads the target by its fully qualified class name, starts it, and finishes the current
     * activity so Back does not return to the splash. If the class is not found, only the stack
     * trace is printed and the current screen stays open.
     */
    public void openActivity(Activity current, String activityClassName) {
        try {
Class<?> clazz = Class.forName(activityClassName);
Intent intent = new Intent(current, clazz);
            current.startActivity(intent);
            current.finish();
} catch (ClassNotFoundException e) {
e.printStackTrace();
}
    }
}
