package app.ui

import com.albevo.wave_iptv.MainActivity2

import kotlin.jvm.internal.Lambda

/**
 * Supplies the activity's view model factory, store or creation extras, depending on [kind].
 */
class ViewModelAccessor(
    private val activity: MainActivity2,
    private val kind: Int
) : Lambda<Any?>(0), Function0<Any?> {
    /**
     * Any kind other than 0 or 1 returns the creation extras.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> activity.defaultViewModelProviderFactory
        1 -> activity.viewModelStore
        else -> activity.defaultViewModelCreationExtras
    }
}
