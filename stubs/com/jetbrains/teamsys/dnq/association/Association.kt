// Stand-in for Xodus-DNQ's untyped access to stored properties and links (com.jetbrains.teamsys.dnq.association).
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.entitystore.Entity

object PrimitiveAssociationSemantics {
    fun <T> get(entity: Entity, name: String, type: Class<T>, default: T?): T? = type.cast(entity.getProperty(name)) ?: default

    fun <T : Comparable<*>> set(entity: Entity, name: String, value: T?, type: Class<T>) = entity.setProperty(name, value)
}

object AssociationSemantics {
    fun getToOne(entity: Entity, name: String): Entity? = entity.getLink(name)
}

object DirectedAssociationSemantics {
    fun setToOne(entity: Entity, name: String, target: Entity?) = entity.setLink(name, target)
}
