/*
 * Wraps a Spinner and a ProgressBar inflated from view_rtx_spinner and mirrors the chosen portal
 * into static fields that other screens read without a reference to the view. loadFromApi first
 * shows only a placeholder entry, then fetches the panel JSON through NetworkRequest and, on
 * success, rebuilds the list with the parsed portals and refreshes the address-to-name map in
 * SpinnerUtilitis. Each list change goes through setPortals, which resets the adapter and the
 * selection, and each selection goes through select, which never lets position 0 count as a
 * choice.
 */
package com.renvavo.w.a.v.e;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.myapp.wave.R;
import com.renvavo.w.a.v.e.id.SpinnerUtilitis;
import com.renvavo.w.a.v.e.network.NetworkCallback;
import com.renvavo.w.a.v.e.network.NetworkRequest;
import com.renvavo.w.a.v.e.network.PortalModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Server picker: a spinner of the portals the panel lists (see mPanelURL). The chosen portal's address
 * and name are kept in SELECTED_URL and SELECTED_PLAYLIST_NAME for the connection form.
 */
public class RTXSpinner extends FrameLayout {
    /**
     * Static, so the last choice is shared by all instances and outlives the view; null means no
     * portal is chosen.
     */
    public static String SELECTED_URL;
    public static String SELECTED_PLAYLIST_NAME;
    /** A message of the chosen service shown when its import fails; none is known, so it stays null. */
    public static String SELECTED_SERVICE_ERROR_MESSAGE;

    private final Spinner spinner;
    private final ProgressBar progress;
    /**
     * Backing list of the adapter; setPortals refills it in place, and select and getDropDownView
     * index into it.
     */
    private final List<PortalModel> portals = new ArrayList<>();

    public RTXSpinner(Context context) {
        this(context, null);
    }

    public RTXSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_rtx_spinner, this, true);
        spinner = findViewById(R.id.internalSpinner);
        progress = findViewById(R.id.internalProgress);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                select(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                select(0);
            }
        });
    }

    /** Loads the portal list from the panel the setting names and fills the spinner. */
    public void loadFromApi() {
        // Cleared first so a choice from an earlier load isn't used while the new list loads or if
        // the request fails.
        SELECTED_URL = null;
        SELECTED_PLAYLIST_NAME = null;
        mPanelURL.load(getContext());
        List<PortalModel> list = new ArrayList<>();
        // Placeholder at index 0; select treats position 0 as no choice, so it never becomes
        // SELECTED_URL.
        list.add(new PortalModel(0, "Select Service", "", ""));
        setPortals(list);
        // With no panel address set, the spinner keeps only the placeholder and no request is
        // made.
        if (mPanelURL.mPanelURL.isEmpty()) {
            return;
        }
        // In GOOGLE mode the address is the JSON file itself; otherwise load has ensured a
        // trailing slash, so mmm.json is appended directly below it.
        String url = mPanelURL.Panel_mod.equals("GOOGLE") ? mPanelURL.mPanelURL : mPanelURL.mPanelURL + "mmm.json";
        progress.setVisibility(View.VISIBLE);
        new NetworkRequest(mPanelURL.TrustManagerEnable).fetchData(url, new NetworkCallback() {
            @Override
            public void onSuccess(String result) {
                progress.setVisibility(View.GONE);
                try {
                    // Portals are appended after the placeholder; a malformed response stops
                    // parsing where it fails and keeps the portals added so far.
                    JSONArray array = new JSONObject(result).getJSONArray("portals");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject portal = array.getJSONObject(i);
                        list.add(new PortalModel(portal.optInt("id"), portal.optString("name"),
                                portal.optString("url"), portal.optString("epg_url")));
                    }
                } catch (Exception ignored) {
                }
                // Rebuilt from the same list; the placeholder's empty url keeps it out of the map.
                SpinnerUtilitis.buildUrlNameMap(list);
                setPortals(list);
            }

            @Override
            public void onError(String error) {
                // The placeholder-only list set earlier stays, so nothing counts as selected.
                progress.setVisibility(View.GONE);
            }
        });
    }

    private void setPortals(List<PortalModel> list) {
        portals.clear();
        portals.addAll(list);
        // The adapter holds the portals field itself; the closed spinner shows
        // PortalModel.toString, which is the name.
        ArrayAdapter<PortalModel> adapter = new ArrayAdapter<PortalModel>(getContext(), R.layout.rtx_spinner_item, R.id.txt, portals) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.rtx_spinner_dropdown_item, parent, false);
                ((TextView) view.findViewById(R.id.txt)).setText(portals.get(position).name);
                return view;
            }
        };
        spinner.setAdapter(adapter);
        // Picks the first real portal (index 1) when one exists, otherwise the placeholder.
        spinner.setSelection(portals.size() > 1 ? 1 : 0);
        // Called directly because setSelection doesn't fire onItemSelected when the position is
        // unchanged, so the static fields are updated right away.
        select(spinner.getSelectedItemPosition());
    }

    private void select(int position) {
        // Position 0 and out-of-range positions both give null and clear both fields; with
        // [placeholder, A], position 1 picks A and position 2 picks nothing.
        PortalModel portal = position > 0 && position < portals.size() ? portals.get(position) : null;
        SELECTED_URL = portal == null ? null : portal.url;
        SELECTED_PLAYLIST_NAME = portal == null ? null : portal.name;
    }
}
