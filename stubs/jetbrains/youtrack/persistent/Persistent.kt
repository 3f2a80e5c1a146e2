// Stand-in for YouTrack's user types and project clone hooks (jetbrains.youtrack.persistent).
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_1

open class XdSuperUser(entity: Entity) : XdUser(entity) {
    companion object {
        fun doInit(user: XdSuperUser) {
            user.permissions = "ADMIN_READ_APP,ADMIN_UPDATE_APP,UPDATE_PROJECT"
        }
    }
}

class XdUserProfile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserProfile>("UserProfile")

    var user by xdLink0_1(XdUser)
}

interface ProjectCloneHandler {
    enum class Prerequisites { NONE, CLONED_CUSTOM_FIELDS }

    val prerequisites: Prerequisites
    fun clone(source: XdProject, target: XdProject)
}
