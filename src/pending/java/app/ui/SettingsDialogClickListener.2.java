// Parked part of app.ui.SettingsDialogClickListener: members whose targets are not in the build yet, verbatim.

// in: class body of SettingsDialogClickListener
    public SettingsDialogClickListener(EditText newPinInput, EditText confirmPinInput, FragmentActivity activity, Button saveButton, androidx.media3.exoplayer.analytics.a_2 visibilitySession, AlertDialog dialog) {
        // kind is set to 1. The generic fields carry the two PIN inputs, the activity, the save
        // button, the session object and the dialog, all of which the validating branch below
        // casts back.
        this.kind = 1;
        this.target = newPinInput;
        this.secondary = confirmPinInput;
        this.extra = activity;
        this.action = saveButton;
        this.payload = visibilitySession;
        this.dialog = dialog;
    }

// in: class body of SettingsDialogClickListener
            default:
                EditText pinInput = (EditText) this.target;
                EditText confirmInput = (EditText) this.secondary;
                /**
                 * Both inputs are trimmed, and null text counts as empty, so "  1234 " is taken as
                 * "1234".
                 */
                String string = pinInput.getText() != null ? pinInput.getText().toString().trim() : "";
                String string2 = confirmInput.getText() != null ? confirmInput.getText().toString().trim() : "";
                Context context = (FragmentActivity) this.extra;
                /**
                 * The checks run in order: empty, shorter than 4, then mismatch, and the first
                 * failure returns. For example, "12" gets the too-short error and a toast, while
                 * "1234" against "1243" marks the confirm field. An empty PIN gets only the field
                 * error, with no toast.
                 */
                if (string.isEmpty()) {
                    pinInput.setError(context.getString(R.string.error_pin_required));
                    return;
                }
                if (string.length() < 4) {
                    pinInput.setError(context.getString(R.string.error_pin_too_short));
                    Toast.makeText(context, context.getString(R.string.error_pin_too_short), 0).show();
                    return;
                }
                if (!string.equals(string2)) {
                    confirmInput.setError(context.getString(R.string.error_pin_mismatch));
                    Toast.makeText(context, context.getString(R.string.error_pin_mismatch), 0).show();
                    return;
                }
                Button saveButton = (Button) this.action;
                /**
                 * The save button is disabled before the background work starts, so repeated
                 * clicks cannot queue the save twice.
                 */
                saveButton.setEnabled(false);
                ActivityRunnable activityRunnable = new ActivityRunnable(pinInput, confirmInput, this.dialog, 28);
                androidx.media3.exoplayer.analytics.a_2 session = (androidx.media3.exoplayer.analytics.a_2) this.payload;
                GroupVisibilityListFragment groupVisibilityListFragment = (GroupVisibilityListFragment) session.b;
                FilmDaoImpl filmDao = FilmDaoImpl.getInstance(groupVisibilityListFragment.requireContext());
                long profileId = groupVisibilityListFragment.profileId;
                androidx.fragment.app.g_2 onSaved = new androidx.fragment.app.g_2(8, groupVisibilityListFragment, (Runnable) session.c, activityRunnable, saveButton);
                /**
                 * The trimmed PIN, the completion callback and the profile id go to
                 * ProfileSwitchTask, which runs on the executor held by the film DAO rather than
                 * on the UI thread.
                 */
                ProfileSwitchTask profileSwitchTask = new ProfileSwitchTask(filmDao, string, onSaved, profileId);
                ((ExecutorService) filmDao.executor).execute(profileSwitchTask);
                return;
