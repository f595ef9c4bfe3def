/*
 * Holds the state of a suspended repository.fetch call; when resumed, it stores the result, flags
 * resumeLabel and calls fetch again with itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.ui

import kotlin.coroutines.jvm.internal.ContinuationImpl

// ContinuationImpl est interne a la bibliotheque standard, d'ou les suppressions ci-dessus
class FetchContinuation(
    val repository: EpgCache2,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {

    var savedValue: Any? = null
    var channelId: String? = null
    var result: Any? = null
    var resumeLabel: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // OR with Int.MIN_VALUE sets only bit 31, so label 1 becomes 0x80000001 and the low bits
        // stay readable.
        this.resumeLabel = this.resumeLabel or Int.MIN_VALUE
        return repository.fetch(0L, 0L, null, 0, null, this)
    }
}
