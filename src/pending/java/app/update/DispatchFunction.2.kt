// Parked part of app.update.DispatchFunction: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of DispatchFunction when its target compiles.
import com.albevo.wave_iptv.LoadingActivity
import com.albevo.wave_iptv.UpdateService
import com.albevo.wave_iptv.onboarding.AppIntroActivity
import app.ui.GlobalSearchAdapter
import app.ui.SearchUpdateRunnable
import app.ui.TaskRunner
import flow.FlowResult

// in: override fun apply(argument: Any?): Any? {
            0 -> {
                // Kinds 0 and 7 take a Long id and return the channels for the holder's own user
                // or account and playlist.
                val id = argument as Long
                val importer = target as ContentImporter
                val dao = importer.database.getChaineTVDao()
                return dao.getChannels(importer.userId, importer.playlistId, id)
            }

// in: override fun apply(argument: Any?): Any? {
            2 -> {
                return (target as (Any?) -> FlowResult)(argument)
            }

// in: override fun apply(argument: Any?): Any? {
            4 -> {
                val th = argument as Throwable
                val adapter = target as GlobalSearchAdapter
                // A failed search still counts as finished, so the counter drops and loading
                // clears before the refresh is posted.
                adapter.pendingCount--
                adapter.loading = false
                adapter.handler.post(SearchUpdateRunnable(adapter, 0))
                return null
            }

// in: override fun apply(argument: Any?): Any? {
            5 -> {
                val th = argument as Throwable
                val activity = target as LoadingActivity
                activity.showError(activity.getString(R.string.error_chargement))
                return null
            }

// in: override fun apply(argument: Any?): Any? {
            7 -> {
                val id = argument as Long
                val service = target as UpdateService
                return service.database.getChaineTVDao().getChannels(service.userId, service.playlistId, id)
            }

// in: override fun apply(argument: Any?): Any? {
            else -> {
                val th = argument as Throwable
                val activity = target as AppIntroActivity
                activity.runOnUiThread(app.onboarding.OnboardingTaskRunner(activity, th, 12))
                return null
            }

