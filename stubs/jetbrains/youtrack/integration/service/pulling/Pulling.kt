// Stand-in for YouTrack's pull actions (jetbrains.youtrack.integration.service.pulling): an action prepares (reads the
// remote server) and, when that worked, processes (writes the store).
package jetbrains.youtrack.integration.service.pulling

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsServer

interface PullAction {
    fun tryPrepare(): Boolean
    fun process()

    fun runAction() {
        if (tryPrepare()) process()
    }
}

interface ResultedPullAction<T> : PullAction {
    val result: T?
}

fun runAll(actions: List<PullAction>) = actions.forEach { it.runAction() }

class ResetStateMessageAction(private val processor: XdVcsChangeProcessor) : PullAction {
    override fun tryPrepare() = true
    override fun process() = transactional {
        processor.progressMessage = null
        processor.lastError = null
    }
}

class UpdateLastFetchStart(private val server: XdVcsServer) : PullAction {
    override fun tryPrepare() = true
    override fun process() = transactional { server.lastFetchStart = System.currentTimeMillis() }
}
