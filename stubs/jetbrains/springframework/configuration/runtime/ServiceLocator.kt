// Stand-in for YouTrack's bean lookup (jetbrains.springframework.configuration.runtime) on the running Spring context.
package jetbrains.springframework.configuration.runtime

import org.springframework.context.ApplicationContext

object ServiceLocator {
    lateinit var context: ApplicationContext

    fun getBean(name: String): Any = context.getBean(name)
}
