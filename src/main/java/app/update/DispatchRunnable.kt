package app.update


/**
 * A Runnable whose four slots are cast by kind. A slot of the wrong type for its kind throws
 * ClassCastException when run.
 */
class DispatchRunnable(
    val owner: Any?,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
        }
    }
}
