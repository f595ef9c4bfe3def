package app.ui

import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.CoroutineScope

// Lit les programmes d'une chaîne entre deux instants depuis la base locale
class ProgramQueryCoroutine(
    private val startMillis: Long,
    private val endMillis: Long,
    private val f: EpgFragment,
    private val chainesTvs: Int?
) : suspend (CoroutineScope) -> Any? {

    /**
     * A null channel id is passed on as is; bounds are given as start then end.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return f.database.getEpgDao().getProgramsBetween(chainesTvs, startMillis, endMillis)
    }
}
