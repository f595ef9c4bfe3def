package app.ui

import android.content.Context
import app.iptv.util.TimezoneConfig
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EPGEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter

/**
 * Charge les données EPG d'une liste de chaînes depuis le cache en mémoire.
 *
 * Les chaînes absentes du cache sont d'abord récupérées, puis le cache est relu.
 * Retourne une carte associant l'identifiant de chaîne à ses programmes EPG.
 */
object EpgMapLoader {

    val formatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)

    // ==================== CHARGEMENT EPG ====================
    @JvmStatic
    suspend fun loadEpgMap(
        context: Context,
        playlistId: Long,
        userId: Long,
        list: List<ChaineTVEntity?>,
        epgDate: LocalDate,
        epgFlag: Int
    ): Map<String, List<EPGEntity?>> {

        // Vérifier si la liste est vide
        if (list.isEmpty()) {
            return emptyMap()
        }

        // An offset of 0 is used when the configured one can't be read.
        val timezoneOffset: Int =  try {
            TimezoneConfig.getEffectiveOffset(context)
        } catch (e: Exception) {
            0
        }
        // Charger les EPG depuis le cache uniquement
        var idToEpgMap = EpgCache2.getCachedEpg(
            playlistId,
            userId,
            epgDate,
            timezoneOffset
        )

        // Identifier les chaînes sans données EPG
        val channelsWithoutEPG: MutableList<ChaineTVEntity?> = java.util.ArrayList<ChaineTVEntity?>()

        // A null cache result counts every channel as missing.
        if (idToEpgMap!=null) {
            for (channel in list) {
                // Null entries throw here. A channel is covered if the map holds its id or its
                // non-blank tvgId.
                if (!idToEpgMap.containsKey(channel!!.id.toString())
                    && (channel.tvgId.isNullOrBlank() || !idToEpgMap.containsKey(channel.tvgId))
                )
                    channelsWithoutEPG.add(channel)
            }
        } else {
            channelsWithoutEPG.addAll(list)
        }
        // Récupérer les EPG manquants puis relire le cache
        if (!channelsWithoutEPG.isEmpty()) {
            // Missing channels are fetched on IO, then the cache is read again. A second null
            // still yields an empty map.
            withContext(Dispatchers.IO) {
                EpgCache2.fetchAndCacheEpg(
                    channelGroup = channelsWithoutEPG,
                    context = context,
                    playlistId = playlistId,
                    userId = userId,
                    epgDate = epgDate,
                    timezoneOffset= timezoneOffset,
                    epgFlag = epgFlag
                )
            }
            idToEpgMap = EpgCache2.getCachedEpg(
                playlistId,
                userId,
                epgDate,
                timezoneOffset
            )
        }
        return if (idToEpgMap==null) { emptyMap() } else { idToEpgMap }
    }

    /**
     * Gets EPG data for a channel, considering both ID and TVG-ID.
     */
    fun findEpgByChannel(
        epgMap: MutableMap<String?, List<EPGEntity?>?>,
        channel: ChaineTVEntity?
    ): List<EPGEntity?>? {
        // First try with regular ID
        val idKey = channel?.id.toString()
        var programs: List<EPGEntity?>? = epgMap[idKey]

        // If not found and TVG-ID exists, try with that
        if (programs == null && !(channel?.tvgId.isNullOrBlank())) {
            programs = epgMap[channel?.tvgId!!]
        }

        // Never null: a missing entry becomes an empty list.
        return programs ?: emptyList()
    }
}
