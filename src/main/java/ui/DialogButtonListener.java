/*
 * Routes LiveData changes from the profile editor's view model to its widgets, one observer
 * instance per mode, all reading and writing fields of the same AddEditProfileActivity. The avatar
 * list filled in mode 2 is the list that mode 3 searches, so a chosen avatar shows as selected
 * only if it is in that list. Any mode above 3 takes the default branch and shows the value as a
 * toast.
 */
package ui;

import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.albevo.wave_iptv.AddEditProfileActivity;

import java.util.List;

/**
 * Observers of the profile editor, by mode: 0 saving (buttons off meanwhile), 1 the loaded name,
 * 2 the avatar choices, 3 the chosen avatar, 4 to 7 status messages shown as a toast.
 */
public final class DialogButtonListener implements Observer<Object> {
    public final AddEditProfileActivity activity;
    public final int mode;

    public DialogButtonListener(AddEditProfileActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onChanged(Object value) {
        AddEditProfileActivity a = activity;
        switch (mode) {
            case 0:
                // Boolean.TRUE.equals treats a null value as not saving, so both buttons stay
                // enabled when the value is unset.
                boolean saving = Boolean.TRUE.equals(value);
                a.saveButton.setEnabled(!saving);
                a.cancelButton.setEnabled(!saving);
                return;
            case 1:
                String name = value == null ? "" : value.toString();
                // Only a name that differs is written back, so the field's text and cursor are not
                // reset when they already match the value.
                if (!name.equals(String.valueOf(a.nameInput.getText()))) {
                    a.nameInput.setText(name);
                }
                return;
            case 2:
                a.avatarAdapter.items.clear();
                if (value != null) {
                    a.avatarAdapter.items.addAll((List<?>) value);
                }
                a.avatarAdapter.notifyDataSetChanged();
                return;
            case 3:
                // The chosen avatar (loaded or clicked) shows as the selected one.
                int position = a.avatarAdapter.items.indexOf(value);
                if (position != a.avatarAdapter.selectedPosition) {
                    a.avatarAdapter.selectedPosition = position;
                    a.avatarAdapter.notifyDataSetChanged();
                }
                return;
            default:
                // Null, non-string and empty values show nothing, so clearing a message to an
                // empty string stays silent.
                if (value instanceof String && !((String) value).isEmpty()) {
                    Toast.makeText(a, (String) value, Toast.LENGTH_SHORT).show();
                }
        }
    }
}
