// Stand-in for YouTrack's hook (jetbrains.charisma.customfields.plugin) that gives a build its link.
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.customfields.persistence.fields.XdBuild

interface BuildDecorator {
    fun getBuildLink(build: XdBuild): String?
}
