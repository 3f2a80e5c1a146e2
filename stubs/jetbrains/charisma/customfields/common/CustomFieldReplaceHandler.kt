// Stand-in for YouTrack's hook (jetbrains.charisma.customfields.common) called when a project's field is replaced.
package jetbrains.charisma.customfields.common

import jetbrains.charisma.customfields.persistence.XdProjectCustomField

interface CustomFieldReplaceHandler {
    fun processReplace(old: XdProjectCustomField, current: XdProjectCustomField)
}
