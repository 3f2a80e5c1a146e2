/*
 * Fetches new TeamCity builds for one processor and hands each to TeamcityBuildsService. The
 * constructor snapshots processor settings in a transient-store transaction, tryPrepare requests
 * and filters builds into a list, and process consumes that list. So tryPrepare must run before
 * process. Store access is always wrapped in its own transaction.
 */
package jetbrains.youtrack.integration.teamcity.service

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.integration.teamcity.dtos.TeamcityBuildDTO
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.teamcity.rest.TeamcityRestClient

// Runs the block in a transaction of the transient store, honouring the current query cancelling policy
private inline fun <T> runInTransientStore(crossinline block: () -> T): T =
  DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) { block() }

class TeamcityPullBuildsAction(private val restClient: TeamcityRestClient,
                               private val processor: XdTeamcityChangeProcessor,
                               private val teamcityBuildsService: TeamcityBuildsService) : TeamcityPullAction {

  /**
   * Captured once, at construction, so the request and filtering later read plain values, not the
   * entity. With no known assembled date (0), since steps back one id: lastBuildId 100 gives since
   * 99. Red builds are requested if either branch action wants them. The request is
   * default-branch-only when there are no feature branch actions.
   */
  private val data: GetBuildsData = runInTransientStore {
    GetBuildsData(
      since = if (processor.teamcityLastBuildAssembled > 0) processor.teamcityLastBuildId else processor.teamcityLastBuildId - 1,
      buildTaxidermy = processor.buildTaxidermy,
      lastBuildDateUnknown = processor.teamcityLastBuildAssembled == 0L,
      lastBuildId = processor.teamcityLastBuildId,
      processRedBuilds = processor.defaultBranchActions.processRedBuilds || (processor.featureBranchActions?.processRedBuilds
        ?: false),
      teamcityBuildTypeId = processor.teamcityBuildTypeId,
      defaultBranchOnly = processor.featureBranchActions == null)
  }

  /**
   * Filled by tryPrepare and read by process.
   */
  private val builds = ArrayList<TeamcityBuildDTO>()

  private data class GetBuildsData(
    val since: Long,
    val buildTaxidermy: Boolean,
    val lastBuildId: Long,
    val processRedBuilds: Boolean,
    val lastBuildDateUnknown: Boolean,
    val defaultBranchOnly: Boolean,
    val teamcityBuildTypeId: String)

  override fun tryPrepare(): Boolean {
    runInTransientStore {
      processor.logInfo("Requesting builds. Params: buildTypeId=${data.teamcityBuildTypeId}," +
        "sinceBuildId=${data.since}," +
        "successfulOnly=${!data.processRedBuilds}," +
        "defaultBranchOnly=${data.defaultBranchOnly}"
      )
    }
    return try {
      // With an unknown date the build equal to lastBuildId is kept too: lastBuildId 100 keeps ids
      // from 100 up, otherwise from 101.
      val lastBuildId = if (data.lastBuildDateUnknown) data.lastBuildId - 1 else data.lastBuildId

      builds.addAll(
        restClient.getBuildsSince(
          buildTypeId = data.teamcityBuildTypeId, sinceBuildId = data.since,
          successfulOnly = !data.processRedBuilds, defaultBranchOnly = data.defaultBranchOnly)
          ?.filter { it.id > lastBuildId }
          ?.reversed()
          ?.map { TeamcityBuildDTO(it) }
          ?: emptyList()
      )

      // The first build in the list is taken out and used only to record its start as the
      // assembled date, so it is not processed. An empty list stores -1, which is nonzero, so
      // later snapshots no longer treat the date as unknown.
      if (data.lastBuildDateUnknown) {
        runInTransientStore { processor.teamcityLastBuildAssembled = builds.removeFirstOrNull()?.start ?: -1 }
      }

      true
    } catch (e: Exception) {
      // Any failure during the request, filtering or date update is logged, and false is returned.
      runInTransientStore { teamcityService.logException(processor, e, "Exception while processing builds", true, true) }
      false
    }
  }

  /**
   * Builds are processed one per transaction, in list order. Taxidermy mode is turned off only
   * when the fetch left nothing to process.
   */
  override fun process() {
    // switch off build taxidermy mode if there are no builds
    if (builds.isEmpty() && data.buildTaxidermy) {
      runInTransientStore {
        teamcityService.logInfo(processor, "Switching off builds taxidermy mode")
        processor.buildTaxidermy = false
      }
    }
    builds.forEach {
      runInTransientStore {
        teamcityBuildsService.processBuild(it, processor)
      }
    }
  }
}
