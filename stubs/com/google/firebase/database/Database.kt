// Stand-in for the Firebase Realtime Database client (not served here): an in-memory tree of values
// for this process, addressed by child paths. Tests and runs seed it with setValue, as the server
// would hold it; listeners get each node's snapshot on the main looper, as the real client does.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper

class FirebaseDatabase private constructor() {
    private val root = HashMap<String, Any?>()
    private val listeners = ArrayList<Pair<List<String>, ValueEventListener>>()
    val reference = DatabaseReference(this, emptyList())

    internal fun read(path: List<String>): Any? =
        path.fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }

    @Suppress("UNCHECKED_CAST")
    internal fun write(path: List<String>, value: Any?) {
        var node = root
        for (key in path.dropLast(1)) {
            val next = node[key] as? HashMap<String, Any?> ?: HashMap()
            node[key] = next
            node = next
        }
        // A removed child leaves its emptied parents behind as maps, so they still exist, unlike
        // Firebase, which drops empty nodes.
        if (value == null) node.remove(path.last()) else node[path.last()] = value
        // A change shows at the node itself, at the nodes above it and at those below it.
        listeners.filter { (at, _) -> at.take(path.size) == path || path.take(at.size) == at }
            .forEach { (at, listener) -> deliver(at, listener) }
    }

    internal fun listen(path: List<String>, listener: ValueEventListener) {
        listeners.add(path to listener)
        deliver(path, listener)
    }

    internal fun unlisten(path: List<String>, listener: ValueEventListener) {
        listeners.remove(path to listener)
    }

    /** A listener removed before its turn gets nothing, as with the real client. */
    private fun deliver(path: List<String>, listener: ValueEventListener) {
        Handler(Looper.getMainLooper()).post {
            if (path to listener in listeners) listener.onDataChange(DataSnapshot(read(path)))
        }
    }

    companion object {
        private val instance = FirebaseDatabase()

        fun getInstance() = instance
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: List<String>) {
    fun child(name: String) = DatabaseReference(database, path + name.split("/").filter { it.isNotEmpty() })

    fun keepSynced(keep: Boolean) {}

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = database.unlisten(path, listener)

    /**
     * Values are stored as given: an object is not turned into a map of its fields as Firebase
     * does, and no Task is returned.
     */
    fun setValue(value: Any?) = database.write(path, value)
}

class DataSnapshot internal constructor(val value: Any?) {
    fun exists() = value != null

    fun child(name: String) = DataSnapshot((value as? Map<*, *>)?.get(name))

    /** Fills a stored map into a class with a no-arg constructor, field by field. */
    fun <T> getValue(type: Class<T>): T? {
        // A stored Long asked for as Integer throws here, where Firebase converts it.
        if (value !is Map<*, *>) return type.cast(value)
        val result = type.getDeclaredConstructor().newInstance()
        for (field in type.declaredFields) {
            val stored = value[field.name] ?: continue
            field.isAccessible = true
            field.set(result, when (field.type) {
                Int::class.javaPrimitiveType -> (stored as Number).toInt()
                Long::class.javaPrimitiveType -> (stored as Number).toLong()
                Double::class.javaPrimitiveType -> (stored as Number).toDouble()
                Float::class.javaPrimitiveType -> (stored as Number).toFloat()
                else -> stored
            })
        }
        return result
    }
}

class DatabaseError

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)

    fun onCancelled(databaseError: DatabaseError)
}
