package settings

/** One-off messages of a content update to the playlist settings (UpdateViewModel.updateEvents). */
sealed class PlaylistSettingsEvent

/** The update failed. */
class ErrorEvent(@JvmField val error: Throwable) : PlaylistSettingsEvent()

/** The update ended well, with the service's message. */
class UpdateResultEvent(@JvmField val result: String?) : PlaylistSettingsEvent()

/** The provider asks for the account to be signed in again. */
class AuthRequiredEvent(@JvmField val message: String?) : PlaylistSettingsEvent()

/** The playlist's content changed: the general page is to be refreshed. */
object RefreshEvent : PlaylistSettingsEvent()
