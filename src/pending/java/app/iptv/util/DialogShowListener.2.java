// Parked part of app.iptv.util.DialogShowListener: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of DialogShowListener when its target compiles.
import app.ui.OptionListAdapter;

// in: class body of DialogShowListener
            // Kind 0 expects an AlertDialog, a RecyclerView and its OptionListAdapter. The window
            // is only available once shown, hence this listener. Any exception is swallowed and
            // leaves the default layout.
            case 0 -> {
                AlertDialog dialog = (AlertDialog) this.dialog;
                RecyclerView list = (RecyclerView) this.view;
                OptionListAdapter adapter = (OptionListAdapter) this.data;

                try {
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setLayout(
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.WRAP_CONTENT);
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    }
                    // FOCUS_AFTER_DESCENDANTS lets list items take focus before the list itself.
                    list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    list.setFocusable(true);
                    list.setFocusableInTouchMode(true);
                    list.post(new TaskRunner(adapter, list, 4));
                } catch (Exception ignored) { }
            }
