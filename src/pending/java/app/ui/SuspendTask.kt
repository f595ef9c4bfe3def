package app.ui

import kotlinx.coroutines.CoroutineScope

/** Runs the background work of [BackgroundTasks], which switches to the IO dispatcher itself. */
internal val runBackgroundTasks: suspend CoroutineScope.() -> Unit = {
    BackgroundTasks.runInBackground()
}
