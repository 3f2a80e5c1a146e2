/*
 * A local-scoped Spring service holding one URL in an AtomicReference, which starts out holding
 * null.
 */
package jetbrains.youtrack.integration.teamcity.rest

import java.util.concurrent.atomic.AtomicReference

import jetbrains.youtrack.api.webr.LocalScoped

import org.springframework.stereotype.Service

@LocalScoped
@Service
class ServerUnderTesting {
    val url: AtomicReference<String> = AtomicReference<String>()
}
