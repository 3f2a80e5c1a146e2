/*
 * Adds TeamCity data to the existing XdBuild entity through Kotlin extension properties, each
 * stored under its own database name: the linked server, build type, build and branch.
 */
package jetbrains.youtrack.integration.teamcity.persistence

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy

/**
 * Optional link; CLEAR on both sides only unsets it when either the build or the server is
 * deleted, so neither entity removes the other.
 */
var XdBuild.server by xdLink0_1(XdTeamcityServer, "__teamcity_server__", OnDeletePolicy.CLEAR, OnDeletePolicy.CLEAR)
var XdBuild.buildTypeId by xdStringProp(dbName = "__teamcity_buildtype_id__")
var XdBuild.buildTypeName by xdStringProp(dbName = "__teamcity_buildtype_name__")
var XdBuild.buildId by xdStringProp(dbName = "__teamcity_buildid__")

var XdBuild.branch by xdStringProp(dbName = "__teamcity_branch_name__")
