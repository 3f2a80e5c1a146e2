/*
 * Sets the changes processing option of every XdTeamcityChangeProcessor to
 * ATTACH_AND_APPLY_COMMANDS, walking them in batches, then calls markApplied.
 */
package jetbrains.youtrack.integration.teamcity.refactoring

import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangesProcessingOption
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import org.springframework.stereotype.Component

@Component
class RefactoringIntroduceChangesProcessingOption : XdRefactoring() {
    override fun getName(): String = "jetbrains.charisma.teamcity.refactoring.RefactoringIntroduceChangesProcessingOption"
    override fun apply() {
        // Handles 1000 processors per batch and overwrites any option that is already set.
        XdTeamcityChangeProcessor.all().processInBatches("Migrated %d XdTeamcityChangeProcessor", 1000) {
            it.changesProcessingOption = XdTeamcityChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS
        }
        // Runs only if no batch threw an exception.
        markApplied()
    }
}
