package events

import androidx.lifecycle.MutableLiveData

/** App-wide notice of a created custom group, for screens that list groups. */
object GroupEvents {
    val groupCreated = MutableLiveData<Long>()

    @JvmStatic
    fun notifyGroupCreated(groupId: Long) {
        groupCreated.postValue(groupId)
    }
}
