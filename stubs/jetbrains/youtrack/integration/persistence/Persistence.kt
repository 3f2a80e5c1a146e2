// Stand-in for YouTrack's VCS and build server integration entities (jetbrains.youtrack.integration.persistence): a
// server, the mapping of a YouTrack project to something on that server, the reasons why a change has no author, and
// the pull schedule settings.
package jetbrains.youtrack.integration.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.ssl.XdStorageEntry
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

abstract class XdVcsServer(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdVcsServer>("VcsServer")

    abstract val integrationType: String
    var url by xdRequiredStringProp()
    var enabled by xdBooleanProp()
    val isEnabled: Boolean get() = enabled
    var sslKey by xdLink0_1(XdStorageEntry)
    var lastFetchStart by xdLongProp()

    /** The enabled mappings of this server. */
    val legibleProcessors: List<XdVcsChangeProcessor>
        get() = XdVcsChangeProcessor.filter { it.server eq this@XdVcsServer }.toList().filter { it.enabled }
}

abstract class XdVcsChangeProcessor(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdVcsChangeProcessor>("VcsChangeProcessor")

    var server: XdVcsServer by xdLink1(XdVcsServer)
    var project: XdProject by xdLink1(XdProject)
    var enabled by xdBooleanProp()
    val visibleForGroups by xdLink0_N(XdUserGroup)
    var taxidermy by xdBooleanProp()
    var addComments by xdBooleanProp()
    var progressMessage by xdStringProp()
    var lastError by xdStringProp()

    fun logInfo(message: String) = logger.info { "[${project.shortName} <- ${server.url}] $message" }

    /** True when the issue lies in the mapped project. */
    fun isRelatedFor(issue: XdIssue) = issue.project == project
}

class XdNoUserReason(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdNoUserReason>("NoUserReason") {
        val TEAMCITY_NO_USER_INFO_PROVIDED by enumField { }
        val TEAMCITY_NO_USER by enumField { }
        val TEAMCITY_ERROR_RETRIEVING_USER by enumField { }
        val TEAMCITY_NO_EMAIL_FOR_THAT_USER by enumField { }
        val TEAMCITY_NO_USER_IN_YOUTRACK_BY_EMAIL by enumField { }
        val TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL by enumField { }
    }
}

class XdBuildServerSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdSingletonEntityType<XdBuildServerSettings>("BuildServerSettings") {
        override fun XdBuildServerSettings.initSingleton() {
            cronExpression = "0 0/5 * * * ?"
        }
    }

    var cronExpression by xdRequiredStringProp()
}
