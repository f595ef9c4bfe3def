// Parked part of app.ui.SettingsRunnable: members whose targets are not in the build yet, verbatim.

// in: class body of SettingsRunnable
import coroutines.ApplicationScope;
import update.UpdateWorkBlock;

// in: class body of SettingsRunnable
                    ApplicationScope.launch(ViewModelKt.getViewModelScope(updateViewModel), null, new UpdateWorkBlock(updateViewModel, null), 3);
