// Stand-in for Xodus' constraint errors (jetbrains.exodus.database.exceptions): a commit that breaks a rule fails.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.entitystore.Entity

class UserConstraintValidationException(message: String, val entity: Entity?) : RuntimeException(message)

class ConstraintsValidationException(cause: UserConstraintValidationException) : RuntimeException(cause.message, cause)
