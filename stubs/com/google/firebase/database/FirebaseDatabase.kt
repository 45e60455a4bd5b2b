// Stand-in for Firebase's realtime database (com.google.firebase:firebase-database is not served here):
// a small working tree database held in memory. Its first tree is read from the JSON file that the
// system property stub.database names (default: the sample data in stubs/data/database.json).
// Listeners are called on the main looper after the call returns, value listeners again after each
// write under their path; push keys are unique and sort in the order they were made.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.lang.reflect.Modifier
import java.util.TreeMap

/**
 * Children are kept in TreeMap's string order, so key 10 comes before 2; the real database orders
 * integer-like keys first, numerically.
 */
class FirebaseDatabase private constructor(private val root: TreeMap<String, Any?>) {
    private val main = Handler(Looper.getMainLooper())
    private val valueListeners = ArrayList<Pair<List<String>, ValueEventListener>>()
    private var lastPushTime = 0L
    private var pushCount = 0

    fun getReference(path: String) = DatabaseReference(this, split(path))

    internal fun read(path: List<String>): Any? =
        path.fold(root as Any?) { node, name -> (node as? Map<*, *>)?.get(name) }

    internal fun write(path: List<String>, value: Any?) {
        var node = root
        for (name in path.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            node = node[name] as? TreeMap<String, Any?> ?: TreeMap<String, Any?>().also { node[name] = it }
        }
        if (value == null) node.remove(path.last()) else node[path.last()] = value
        prune(root, path)
        for ((listened, listener) in valueListeners.toList()) {
            val n = minOf(listened.size, path.size)
            if (listened.subList(0, n) == path.subList(0, n)) deliver(listened, listener)
        }
    }

    /** Drops the maps that a removal left empty, as the real database keeps no empty node. */
    private fun prune(node: TreeMap<String, Any?>, path: List<String>) {
        if (path.size < 2) return
        @Suppress("UNCHECKED_CAST")
        val child = node[path[0]] as? TreeMap<String, Any?> ?: return
        prune(child, path.drop(1))
        if (child.isEmpty()) node.remove(path[0])
    }

    internal fun listen(path: List<String>, listener: ValueEventListener, always: Boolean): ValueEventListener {
        if (always) valueListeners.add(path to listener)
        deliver(path, listener)
        return listener
    }

    internal fun unlisten(path: List<String>, listener: ValueEventListener) {
        valueListeners.remove(path to listener)
    }

    private fun deliver(path: List<String>, listener: ValueEventListener) =
        main.post { listener.onDataChange(DataSnapshot(path.lastOrNull(), copy(read(path)))) }

    /** A key of 20 characters: the time in milliseconds, then a count that orders keys made within one. */
    internal fun pushKey(): String {
        val now = System.currentTimeMillis()
        pushCount = if (now == lastPushTime) pushCount + 1 else 0
        lastPushTime = now
        // Keys here are a dash and 19 digits; the real push keys encode the time in 8 characters
        // of a 64-character set, then add 12 random ones.
        return "-%013d%06d".format(now, pushCount)
    }

    companion object {
        private var instance: FirebaseDatabase? = null

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance ?: FirebaseDatabase(
            fromJson(JSONObject(File(System.getProperty("stub.database", "stubs/data/database.json")).readText()))
        ).also { instance = it }

        internal fun split(path: String) = path.split('/').filter { it.isNotEmpty() }

        private fun fromJson(json: JSONObject): TreeMap<String, Any?> =
            json.keys().asSequence().associateWithTo(TreeMap()) { fromJson(json.get(it)) }

        private fun fromJson(value: Any?): Any? = when (value) {
            is JSONObject -> fromJson(value)
            is JSONArray -> (0 until value.length()).associateTo(TreeMap()) { "$it" to fromJson(value.get(it)) }
            is Int -> value.toLong()
            JSONObject.NULL -> null
            else -> value
        }

        private fun copy(value: Any?): Any? =
            if (value is Map<*, *>) value.entries.associateTo(TreeMap()) { (k, v) -> k as String to copy(v) } else value

        /** An object as the tree stores it: plain values as they are, other objects as maps of their fields. */
        internal fun toTree(value: Any?): Any? = when (value) {
            null, is String, is Boolean, is Long, is Double -> value
            is Float -> value.toDouble()
            is Number -> value.toLong()
            is Map<*, *> -> value.entries.associateTo(TreeMap()) { (k, v) -> "$k" to toTree(v) }
            else -> fields(value.javaClass).associateTo(TreeMap()) { it.name to toTree(it.get(value)) }
        }

        /** Builds type back from a node of the tree, through its no-argument constructor and its fields. */
        internal fun fromTree(value: Any?, type: Class<*>): Any? = when {
            value == null -> null
            // A number or a boolean becomes its text here; the real mapper fails to convert it to
            // String.
            type == String::class.java -> value.toString()
            type == Long::class.java || type == Long::class.javaObjectType -> (value as Number).toLong()
            type == Int::class.java || type == Int::class.javaObjectType -> (value as Number).toInt()
            type == Double::class.java || type == Double::class.javaObjectType -> (value as Number).toDouble()
            value !is Map<*, *> || type.isAssignableFrom(Map::class.java) -> value
            else -> type.getDeclaredConstructor().newInstance().also { item ->
                for (field in fields(type)) if (field.name in value) field.set(item, fromTree(value[field.name], field.type))
            }
        }

        private fun fields(type: Class<*>) = generateSequence(type) { it.superclass }
            .takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) }
            .onEach { it.isAccessible = true }
            .toList()
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: List<String>) {
    val key: String? get() = path.lastOrNull()

    fun child(pathString: String) = DatabaseReference(database, path + FirebaseDatabase.split(pathString))

    fun push() = DatabaseReference(database, path + database.pushKey())

    fun setValue(value: Any?): Task<Void> {
        database.write(path, FirebaseDatabase.toTree(value))
        // The write is done and the task complete before this returns; the real task completes
        // once the server accepts the write.
        return Tasks.forResult(null)
    }

    fun removeValue() = setValue(null)

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        database.listen(path, listener, false)
    }

    fun addValueEventListener(listener: ValueEventListener) = database.listen(path, listener, true)

    fun removeEventListener(listener: ValueEventListener) = database.unlisten(path, listener)
}

/** What a node held when it was read: a copy, which later writes leave as it is. */
class DataSnapshot internal constructor(val key: String?, private val value: Any?) {
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k as String, v) } ?: emptyList()

    val childrenCount: Long get() = ((value as? Map<*, *>)?.size ?: 0).toLong()

    fun child(path: String): DataSnapshot = FirebaseDatabase.split(path)
        .fold(this) { node, name -> DataSnapshot(name, (node.value as? Map<*, *>)?.get(name)) }

    fun hasChild(path: String) = child(path).value != null

    fun <T> getValue(type: Class<T>): T? = type.cast(FirebaseDatabase.fromTree(value, type))
}

class DatabaseError

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
