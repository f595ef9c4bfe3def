/*
 * Contract for objects that supply a default ViewModel factory and creation extras.
 */
package androidx.lifecycle;

public interface HasDefaultViewModelProviderFactory {
    ViewModelProvider.Factory getDefaultViewModelProviderFactory();

    viewmodel.CreationExtras getDefaultViewModelCreationExtras();
}
