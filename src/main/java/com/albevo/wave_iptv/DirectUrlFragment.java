/*
 * Holds the direct URL field found in the layout; focusFirstField posts a task to that field once
 * the view exists.
 */
package com.albevo.wave_iptv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.activity.m_2;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.myapp.wave.R;

/** The loading screen's direct URL page: the M3U address that its Load button loads. */
public class DirectUrlFragment extends Fragment {
    public EditText editTextDirectUrl;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_direct_url, container, false);
        editTextDirectUrl = view.findViewById(R.id.editTextDirectUrl);
        return view;
    }

    public final void focusFirstField() {
        // Before onCreateView the field is null and the call does nothing. Posting defers the task
        // until the field's message queue runs it.
        if (editTextDirectUrl != null) {
            editTextDirectUrl.post(new m_2(this, 20));
        }
    }
}
