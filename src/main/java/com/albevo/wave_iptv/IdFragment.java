package com.albevo.wave_iptv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.myapp.wave.R;

import app.ui.IdFocusChangeListener;

/**
 * The loading screen's Xtream page: server, user name and password, which its Load button logs in
 * with. The server field gets its http:// prefix when it loses focus.
 */
public class IdFragment extends Fragment {
    public EditText urlInput;
    public EditText usernameInput;
    public EditText passwordInput;
    public View.OnFocusChangeListener focusListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_id, container, false);
        urlInput = view.findViewById(R.id.editTextUrl);
        usernameInput = view.findViewById(R.id.editTextUsername);
        passwordInput = view.findViewById(R.id.editTextPassword);
        focusListener = new IdFocusChangeListener(this, 0);
        urlInput.setOnFocusChangeListener(new IdFocusChangeListener(this, 1));
        return view;
    }

    public final void focusFirstField() {
        if (urlInput != null) {
            urlInput.requestFocus();
        }
    }
}
