// Stand-in for Xodus' transient store (jetbrains.exodus.database): an in-memory entity store. A transaction takes the
// store's lock, keeps the old values of what it changes (for hasChanges and the listeners' `old`), calls beforeFlush
// on the changed entities and the listeners on commit, and undoes everything on failure.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.Entity
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock

interface TransientEntity : Entity

interface TransientStoreSession

class TransientEntityImpl(private val type: String, val id: Long) : TransientEntity {
    internal var props = HashMap<String, Comparable<*>?>()
    internal var links = HashMap<String, MutableList<TransientEntityImpl>>()
    var deleted = false
        internal set

    override fun getType() = type
    /**
     * Gives the type name and a counter shared by all types, as in Issue-7, where Xodus writes a
     * numeric type id and a local id counted per type.
     */
    override fun toIdString() = "$type-$id"
    override fun getProperty(name: String) = props[name]
    override fun setProperty(name: String, value: Comparable<*>?) {
        TransientEntityStore.touch(this)
        // A null value removes the property in this stub, while Xodus' setProperty takes no null
        // and removes a property with deleteProperty.
        if (value == null) props.remove(name) else props[name] = value
    }
    override fun getLinks(name: String): List<Entity> = links[name].orEmpty().filter { !it.deleted }
    override fun getLink(name: String) = getLinks(name).firstOrNull()
    override fun setLink(name: String, target: Entity?) {
        TransientEntityStore.touch(this)
        if (target == null) links.remove(name) else links[name] = mutableListOf(target as TransientEntityImpl)
    }
    override fun addLink(name: String, target: Entity) {
        TransientEntityStore.touch(this)
        val list = links.getOrPut(name) { mutableListOf() }
        if (target !in list) list.add(target as TransientEntityImpl)
    }
    override fun deleteLink(name: String, target: Entity) {
        TransientEntityStore.touch(this)
        links[name]?.remove(target)
    }
    override fun delete() {
        TransientEntityStore.touch(this)
        deleted = true
        TransientEntityStore.onDelete.forEach { it(this) }
    }
    override fun equals(other: Any?) = other is Entity && other.toIdString() == toIdString()
    override fun hashCode() = toIdString().hashCode()
    override fun toString() = toIdString()
}

/** A read-only view of an entity as it was when the current transaction first changed it. */
class OldEntity(val current: TransientEntityImpl, private val snapshot: Snapshot) : TransientEntity by current {
    override fun getProperty(name: String) = snapshot.props[name]
    override fun getLinks(name: String): List<Entity> = snapshot.links[name].orEmpty()
    override fun getLink(name: String) = getLinks(name).firstOrNull()
    override fun equals(other: Any?) = current == other
    override fun hashCode() = current.hashCode()
}

class Snapshot(val props: Map<String, Comparable<*>?>, val links: Map<String, List<TransientEntityImpl>>, val deleted: Boolean)

class Session : TransientStoreSession {
    val originals = LinkedHashMap<TransientEntityImpl, Snapshot>()
    val created = LinkedHashSet<TransientEntityImpl>()
}


/** Callbacks of the host on commit: each changed entity's beforeFlush, then the listeners with old and current. */
interface FlushHandler {
    fun beforeFlush(entity: TransientEntityImpl)
    fun updated(old: OldEntity, current: TransientEntityImpl)
}

object TransientEntityStore {
    private val ids = AtomicLong()
    private val entities = LinkedHashMap<String, TransientEntityImpl>()
    private val lock = ReentrantLock()
    private val current = ThreadLocal<Session?>()
    val onDelete = mutableListOf<(TransientEntityImpl) -> Unit>()
    var flushHandler: FlushHandler? = null

    val session: Session? get() = current.get()

    fun newEntity(type: String): TransientEntityImpl {
        val entity = TransientEntityImpl(type, ids.incrementAndGet())
        synchronized(entities) { entities[entity.toIdString()] = entity }
        session?.created?.add(entity)
        return entity
    }

    fun all(): List<TransientEntityImpl> = synchronized(entities) { entities.values.filter { !it.deleted } }

    fun find(id: String): TransientEntityImpl? = synchronized(entities) { entities[id] }?.takeIf { !it.deleted }

    internal fun touch(entity: TransientEntityImpl) {
        val session = session ?: return
        if (entity !in session.created && entity !in session.originals) {
            session.originals[entity] = Snapshot(HashMap(entity.props), entity.links.mapValues { it.value.toList() }, entity.deleted)
        }
    }

    fun original(entity: Entity): Snapshot? = session?.originals?.get((entity as? OldEntity)?.current ?: entity)

    fun <T> transactional(block: (TransientStoreSession) -> T): T {
        current.get()?.let { return block(it) }
        // One lock makes every transaction of the process wait for the one before it, unlike
        // Xodus, whose transactions run at the same time, each on its own snapshot.
        lock.lock()
        val session = Session()
        current.set(session)
        try {
            val result = block(session)
            flush(session)
            return result
        } catch (e: Throwable) {
            rollback(session)
            throw e
        } finally {
            current.set(null)
            lock.unlock()
        }
    }

    private fun flush(session: Session) {
        val handler = flushHandler ?: return
        val changed = (session.created + session.originals.keys).filter { !it.deleted }
        changed.forEach { handler.beforeFlush(it) }
        session.originals.filterKeys { !it.deleted && it !in session.created }.forEach { (entity, snapshot) ->
            handler.updated(OldEntity(entity, snapshot), entity)
        }
    }

    private fun rollback(session: Session) {
        session.created.forEach { it.deleted = true }
        session.originals.forEach { (entity, snapshot) ->
            entity.props = HashMap(snapshot.props)
            entity.links = HashMap(snapshot.links.mapValues { it.value.toMutableList() })
            entity.deleted = snapshot.deleted
        }
    }
}
