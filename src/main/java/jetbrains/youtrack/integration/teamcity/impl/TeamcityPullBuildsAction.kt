/*
 * Pulls new builds for one build configuration through the TeamCity REST client and hands each one
 * to the builds service. Processor settings are copied into a snapshot once, when the action is
 * created. tryPrepare fetches builds, filters them and stores them in a shared list, which process
 * then works through, so tryPrepare must run first. A failed fetch is logged and reported as
 * false.
 */
package jetbrains.youtrack.integration.teamcity.impl

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.service.vcsCommonService
import jetbrains.youtrack.integration.teamcity.dto.TeamcityBuildDTO
import jetbrains.youtrack.integration.teamcity.impl.api.TeamcityRestClient
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor

class TeamcityPullBuildsAction(
  private val restClient: TeamcityRestClient,
  private val processor: XdTeamcityChangeProcessor,
  private val teamcityBuildsService: TeamcityBuildsService
) : TeamcityPullAction {

  /**
   * This snapshot is taken at construction, so later processor changes are not seen. When the last
   * build's start is zero or negative, the query begins one id earlier: lastBuildId 100 gives
   * since 99.
   */
  private val data = transactional {
    GetBuildsData(
      (if (processor.teamcityLastBuildAssembled <= 0) processor.teamcityLastBuildId - 1 else processor.teamcityLastBuildId),
      processor.buildTaxidermy,
      processor.teamcityLastBuildId,
      processor.defaultBranchActions.processRedBuilds
            || processor.featureBranchActions?.processRedBuilds ?: false,
      processor.teamcityLastBuildAssembled == 0L, // the last known build is fetched again only to read its start date
      processor.featureBranchActions == null,
      processor.teamcityBuildTypeId
    )
  }

  private val builds = mutableListOf<TeamcityBuildDTO>()

  override fun tryPrepare(): Boolean {
    transactional {
      processor.logInfo("Requesting builds. Params: buildTypeId=${data.teamcityBuildTypeId}," +
        "sinceBuildId=${data.since}," +
        "successfulOnly=${!data.processRedBuilds}," +
        "defaultBranchOnly=${data.defaultBranchOnly}")
    }

    try {
      // When the date is unknown, the last known build (e.g. id 100 with lastId 99) passes the
      // filter so its start can be read below.
      val lastId = if (data.lastBuildDateUnknown) {
        data.lastBuildId - 1
      } else {
        data.lastBuildId
      }
      builds.addAll((restClient.getBuildsSince(data.teamcityBuildTypeId, data.since, !data.processRedBuilds, data.defaultBranchOnly) ?: emptyList())
          .filter { it.id > lastId }
          .reversed()
          .map { TeamcityBuildDTO(it) })

      // The first build after reversing is only used for its start and is not processed. If no
      // builds come back, the start becomes -1, which keeps since one id lower on later runs but
      // ends this re-fetch.
      if (data.lastBuildDateUnknown) {
        transactional {
          processor.teamcityLastBuildAssembled = builds.removeFirstOrNull()?.start ?: -1
        }
      }
      return true
    } catch (e: Exception) {
      transactional {
        vcsCommonService.logException(processor, e, "Exception while processing builds", true, true)
      }
      return false
    }
  }

  override fun process() {
    // An empty fetch switches taxidermy mode off, judged by the value in the snapshot.
    if (builds.isEmpty() && data.buildTaxidermy) {
      transactional {
        processor.logInfo("Switching off builds taxidermy mode")
        processor.buildTaxidermy = false
      }
    }
    // Each build is processed in its own transaction, in list order.
    builds.forEach { build ->
      transactional {
        teamcityBuildsService.processBuild(build, processor)
      }
    }
  }

  private data class GetBuildsData(
    val since: Long,
    val buildTaxidermy: Boolean,
    val lastBuildId: Long,
    val processRedBuilds: Boolean,
    val lastBuildDateUnknown: Boolean,
    val defaultBranchOnly: Boolean,
    val teamcityBuildTypeId: String
  )
}
