/*
 * Holds one live-channel record decoded from JSON, with each field read through a lenient
 * serializer and falling back to null or an empty list when absent. It then converts the record
 * into the catalog's LiveChannel. The conversion drops records that lack an id or a name, and
 * turns zero or negative numbers into null.
 */
package com.valtavia.core.xtream

import com.valtavia.core.catalog.LiveChannel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LiveStreamDto(
    @Serializable(with = LenientLong::class) val num: Long? = null,
    @Serializable(with = LenientString::class) val name: String? = null,
    @SerialName("stream_id") @Serializable(with = LenientLong::class) val streamId: Long? = null,
    @SerialName("stream_icon") @Serializable(with = LenientString::class) val icon: String? = null,
    @SerialName("epg_channel_id") @Serializable(with = LenientString::class) val epgChannelId: String? = null,
    @Serializable(with = LenientLong::class) val added: Long? = null,
    @SerialName("category_id") @Serializable(with = LenientString::class) val categoryId: String? = null,
    @SerialName("category_ids") @Serializable(with = LenientStringList::class) val categoryIds: List<String> = emptyList(),
    @SerialName("tv_archive") @Serializable(with = LenientLong::class) val tvArchive: Long? = null,
    @SerialName("tv_archive_duration") @Serializable(with = LenientLong::class) val tvArchiveDuration: Long? = null,
) {
    /**
     * Returns null when streamId or name is missing, so a caller mapping a list can skip unusable
     * entries.
     */
    fun toModel(): LiveChannel? {
        val id = streamId ?: return null
        val title = name ?: return null
        // categoryIds wins when it is non-empty; otherwise the single categoryId is wrapped, so
        // ids [] with id "5" give ["5"], and both absent give []. A num of 0 or -1 becomes null. A
        // null tvArchive counts as 0, so hasArchive is false.
        return LiveChannel(
            streamId = id,
            name = title,
            number = num?.toInt()?.takeIf { it > 0 },
            iconUrl = icon.asHttpUrlOrNull(),
            epgChannelId = epgChannelId,
            categoryIds = categoryIds.ifEmpty { listOfNotNull(categoryId) },
            addedAtEpochSeconds = added?.takeIf { it > 0 },
            hasArchive = (tvArchive ?: 0L) > 0,
            archiveDays = tvArchiveDuration?.toInt()?.takeIf { it > 0 },
        )
    }
}
