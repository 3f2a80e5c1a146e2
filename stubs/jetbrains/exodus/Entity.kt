// Stand-in for Xodus' entity interface (jetbrains.exodus.entitystore.Entity): an entity of the in-memory store in
// jetbrains.exodus.database, with the members that the callers here use.
package jetbrains.exodus.entitystore

interface Entity {
    fun getType(): String
    fun toIdString(): String
    fun getProperty(name: String): Comparable<*>?
    fun setProperty(name: String, value: Comparable<*>?)
    fun getLink(name: String): Entity?
    fun setLink(name: String, target: Entity?)
    fun getLinks(name: String): List<Entity>
    fun addLink(name: String, target: Entity)
    fun deleteLink(name: String, target: Entity)
    fun delete()
}
