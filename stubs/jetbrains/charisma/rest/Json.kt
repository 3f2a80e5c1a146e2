// Stand-in for YouTrack's JSON set-up (jetbrains.charisma.rest): one Jackson mapper for TeamCity's beans and for gap
// entities. A gap entity is written as its public properties; one read from JSON is "given": it holds the values
// that the JSON names, and a subclass made with Byte Buddy answers its open getters with them.
package jetbrains.charisma.rest

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.BeanDescription
import com.fasterxml.jackson.databind.DeserializationConfig
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier
import com.fasterxml.jackson.databind.module.SimpleModule
import jetbrains.gap.resource.metadata.DelegateProvider
import kotlinx.dnq.XdEntity
import net.bytebuddy.ByteBuddy
import net.bytebuddy.description.method.MethodDescription
import net.bytebuddy.implementation.InvocationHandlerAdapter
import net.bytebuddy.matcher.ElementMatchers
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import javax.ws.rs.ext.ContextResolver
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.KVisibility
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter

class JacksonObjectMapperProvider : ContextResolver<ObjectMapper> {
    override fun getContext(type: Class<*>?) = GapJson.mapper
}

object GapJson {
    private val subclasses = ConcurrentHashMap<Pair<Class<*>, Set<String>>, Class<*>>()
    private val depth = ThreadLocal.withInitial { 0 }

    val mapper: ObjectMapper = ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .registerModule(SimpleModule()
            .addSerializer(DelegateProvider::class.java, EntitySerializer())
            .addSerializer(Sequence::class.java, object : JsonSerializer<Sequence<*>>() {
                override fun serialize(value: Sequence<*>, gen: JsonGenerator, provider: SerializerProvider) =
                    provider.defaultSerializeValue(value.toList(), gen)
            })
            .setDeserializerModifier(object : BeanDeserializerModifier() {
                override fun modifyDeserializer(config: DeserializationConfig, description: BeanDescription, deserializer: JsonDeserializer<*>) =
                    if (DelegateProvider::class.java.isAssignableFrom(description.beanClass)) GivenDeserializer(description.beanClass) else deserializer
            }))

    fun declaredClass(type: Class<*>): Class<*> = if (type.name.contains("\$ByteBuddy\$")) type.superclass else type

    @Suppress("UNCHECKED_CAST")
    fun <T : DelegateProvider<*>> given(type: Class<T>, node: JsonNode): T {
        val values = givenValues(type, node)
        // the open getters of the given properties, by getter name, with their property's name
        val names = type.kotlin.memberProperties.filter { it.name in values }
            .mapNotNull { property -> property.javaGetter?.takeIf { !Modifier.isFinal(it.modifiers) }?.let { it to property.name } }
            .associate { (getter, name) -> getter.name to name }
        val made = if (names.isEmpty()) type else subclasses.getOrPut(type to names.values.toSet()) {
            ByteBuddy().subclass(type).method(ElementMatchers.namedOneOf<MethodDescription>(*names.keys.toTypedArray()).and(ElementMatchers.takesNoArguments()))
                .intercept(InvocationHandlerAdapter.of { proxy, method, _ -> (proxy as DelegateProvider<*>).values[names[method.name]] })
                .make().load(type.classLoader).loaded
        } as Class<T>
        return made.getDeclaredConstructor().newInstance().also {
            it.given = true
            it.values.putAll(values)
        }
    }

    /** The values that [node] gives for the properties of [type], converted to the properties' types. */
    fun givenValues(type: Class<*>, node: JsonNode): Map<String, Any?> {
        val properties = type.kotlin.memberProperties.associateBy { it.name }
        return node.fields().asSequence().filter { it.key in properties }
            .associate { (name, value) -> name to convert(properties.getValue(name).returnType, value) }
    }

    private fun convert(type: KType, node: JsonNode): Any? {
        val kind = type.classifier as? KClass<*> ?: return mapper.treeToValue(node, Any::class.java)
        return when {
            node.isNull -> null
            kind.isSubclassOf(DelegateProvider::class) -> given(kind.java as Class<DelegateProvider<*>>, node)
            kind.isSubclassOf(Iterable::class) -> node.map { convert(type.arguments[0].type!!, it) }
            else -> mapper.treeToValue(node, kind.javaObjectType)
        }
    }

    class GivenDeserializer(private val type: Class<*>) : JsonDeserializer<Any>() {
        @Suppress("UNCHECKED_CAST")
        override fun deserialize(parser: JsonParser, context: DeserializationContext): Any =
            given(type as Class<DelegateProvider<*>>, parser.readValueAsTree())
    }

    /** Writes the public properties that can be read; stored entities, functions and ignored ones are left out. */
    class EntitySerializer : JsonSerializer<DelegateProvider<*>>() {
        override fun serialize(value: DelegateProvider<*>, gen: JsonGenerator, provider: SerializerProvider) {
            val type = declaredClass(value.javaClass).kotlin
            gen.writeStartObject()
            depth.set(depth.get() + 1)
            try {
                if (depth.get() <= 5) for (property in type.memberProperties) {
                    if (property.visibility != KVisibility.PUBLIC || property.javaGetter?.isAnnotationPresent(JsonIgnore::class.java) != false
                        || property.javaField?.isAnnotationPresent(JsonIgnore::class.java) == true) continue
                    val result = try {
                        property.getter.call(value)
                    } catch (e: Exception) {
                        continue
                    }
                    if (result is XdEntity || result is jetbrains.exodus.entitystore.Entity || result is Function<*>) continue
                    gen.writeFieldName(property.name)
                    provider.defaultSerializeValue(result, gen)
                }
                gen.writeStringField("\$type", type.simpleName)
            } finally {
                depth.set(depth.get() - 1)
            }
            gen.writeEndObject()
        }
    }
}
