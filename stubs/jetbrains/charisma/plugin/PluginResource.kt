// Stand-in for YouTrack's plug-in sub-resources (jetbrains.charisma.plugin): the host serves each under its path
// below the entity it belongs to.
package jetbrains.charisma.plugin

interface PluginResource<T> {
    val path: String
}
