/*
 * When a project custom field is replaced by another, repoints every TeamCity branch action whose
 * build field is the old field to the new one.
 */
package jetbrains.youtrack.integration.teamcity.impl

import jetbrains.charisma.customfields.common.CustomFieldReplaceHandler
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityBranchAction
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import org.springframework.stereotype.Service

@Service
class TeamcityCustomFieldReplaceHandler : CustomFieldReplaceHandler {
    override fun processReplace(old: XdProjectCustomField, current: XdProjectCustomField) {
        XdTeamcityBranchAction.filter { cr ->
            eq(cr.buildField, old)
        }.asSequence().forEach {
            // The new field must be a bundle field. The cast is reached, and can throw, only when
            // at least one branch action referenced the old field.
            it.buildField = current as XdBundleProjectCustomField
        }
    }
}
