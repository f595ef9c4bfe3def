/*
 * Wraps one untyped target whose meaning depends on the method called: a View for the keyboard
 * methods, a ParsedList for create, and a RefreshListener for get. The Context constructor instead
 * stores the favourite-channel DAO. Each method casts target to the type it needs, so calling it
 * on a helper built around a different object throws ClassCastException.
 */
package app.cloudsync;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.albevo.wave_iptv.AppDatabase;

import app.ui.HideKeyboardRunnable;
import app.ui.ParsedList;

import jobs.ParseJob;

import parser.ParserConfig;
import parser.ParserInput;

import refresh.RefreshListener;

import factory.ListFactory;

import backup.BackupRestoreResult;

import logstore.EventStoreHelper;

public class InputFocusHelper implements BackupRestoreResult, ListFactory {
    public final Object target;

    public InputFocusHelper(Context context) {
        this.target = AppDatabase.getInstance(context.getApplicationContext()).getChaineFavoriteDao();
    }

    public InputFocusHelper(Object obj) {
        this.target = obj;
    }

    public void hideKeyboard() {
        View view = (View) this.target;
        if (view != null) {
            ((InputMethodManager) view.getContext().getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A text editor takes focus itself; otherwise the window's currently focused view is used. The
     * runnable is posted only when the chosen view has window focus.
     */
    public void focusOrShowKeyboard() {
        View anchor = (View) this.target;
        if (anchor == null) {
            return;
        }
        View view;
        if (anchor.isInEditMode() || anchor.onCheckIsTextEditor()) {
            anchor.requestFocus();
            view = anchor;
        } else {
            view = anchor.getRootView().findFocus();
        }
        // Nothing focused: fall back to the window's content view
        if (view == null) {
            view = anchor.getRootView().findViewById(android.R.id.content);
        }
        if (view != null && view.hasWindowFocus()) {
            view.post(new HideKeyboardRunnable(view, 10));
        }
    }

    @Override // ListFactory
    public Object create() {
        ParsedList parsedList = (ParsedList) this.target;
        return new ParseJob((ParserInput) parsedList.input, (ParserConfig) parsedList.config);
    }

    /**
     * Each call builds a new EventStoreHelper from the listener's context.
     */
    @Override // BackupRestoreResult
    public Object get() {
        Context context = (Context) ((RefreshListener) this.target).context;
        int version = Integer.valueOf(EventStoreHelper.SCHEMA_VERSION);
        return new EventStoreHelper(context, version, "com.google.android.datatransport.events");
    }
}
