/*
 * Runs one of three backup-status actions, chosen by the mode given at construction. Mode 0 reads
 * the saved backup selection and writes a summary to the status view, mode 1 shows a failure
 * message in the view and as a long toast, and any other mode shows an error string in the view.
 * Mode 0 builds its text first and then hands the view update to the UI thread. If that work
 * throws, it posts a new copy of this task in mode 2 to the UI thread, so the error text is shown
 * instead of the summary.
 */
package app.ui;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import app.iptv.util.BackupSelection;
import app.iptv.util.IptvUtils;

import com.myapp.wave.R;
import com.albevo.wave_iptv.PreferencesFragment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class BackupStatsTask implements Runnable {
    public final int mode;
    public final PreferencesFragment fragment;
    public final TextView statusView;

    public BackupStatsTask(PreferencesFragment p_fragment, TextView p_statusView, int id) {
        this.mode = id;
        this.fragment = p_fragment;
        this.statusView = p_statusView;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                PreferencesFragment fragment = this.fragment;
                TextView textView = this.statusView;
                try {
                    Context context = fragment.requireContext();
                    BackupSelection selection = IptvUtils.loadBackupSelection(context);
                    HashMap hashMap = selection.tableColumns;
                    // Tables are counted as the distinct keys of the table-to-columns map. Columns
                    // are counted as the union of every table's column set, so a name shared by
                    // two tables counts once: A{id,name} and B{id,url} give 2 tables and 3
                    // columns.
                    int iSize = new HashSet(hashMap.keySet()).size();
                    HashSet hashSet = new HashSet();
                    Iterator it = hashMap.values().iterator();
                    while (it.hasNext()) {
                        hashSet.addAll((Set) it.next());
                    }
                    int iSize2 = hashSet.size();
                    String string = selection.withSettings ? fragment.getString(R.string.prefs_backup_yes) : fragment.getString(R.string.prefs_backup_no);
                    Object[] objArr = new Object[3];
                    objArr[0] = iSize;
                    objArr[1] = iSize2;
                    objArr[2] = string;
                    String string2 = fragment.getString(R.string.prefs_backup_tables_value_v2, objArr);
                    // Checks that the fragment is still attached, because requireActivity throws
                    // when it is not; a detached fragment simply drops the summary.
                    if (fragment.isAdded()) {
                        fragment.requireActivity().runOnUiThread(new TextUpdater(textView, string2, 0));
                    }
                } catch (Exception unused) {
                    if (fragment.isAdded()) {
                        fragment.requireActivity().runOnUiThread(new BackupStatsTask(fragment, textView, 2));
                    }
                }
                break;
            case 1:
                if (this.statusView != null) {
                    this.statusView.setText(R.string.prefs_backup_failure);
                }
                Toast.makeText(this.fragment.requireContext(), R.string.prefs_backup_failure, Toast.LENGTH_LONG).show();
                break;
            default:
                String error = this.fragment.getString(R.string.prefs_backup_error);
                this.statusView.setText(error);
                break;
        }
    }
}
