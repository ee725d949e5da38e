/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database is not
 * served here), written from the app's calls: a working JSON-like database held in this process.
 * Values are stored as Firebase stores them (maps of String to values, Long for whole numbers,
 * ServerValue.TIMESTAMP resolved to the write's time); listeners hear the current data when added
 * and every change below their path afterwards, on the main thread.
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.fasterxml.jackson.databind.ObjectMapper

private val MAPPER = ObjectMapper()

class FirebaseDatabase private constructor() {
    private var root: Any? = null
    private val registrations = mutableListOf<Registration>()
    private val mainHandler = Handler(Looper.getMainLooper())

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    fun getReference(path: String): DatabaseReference = reference.child(path)

    private class Registration(val path: List<String>, val listener: Any) {
        @Volatile
        var active = true
    }

    @Synchronized
    internal fun addListener(path: List<String>, listener: Any) {
        val registration = Registration(path, listener)
        registrations.add(registration)
        notify(registration, null, valueAt(root, path), initial = true)
    }

    @Synchronized
    internal fun removeListener(listener: Any) {
        // This removes the listener from every path it was added at, whichever reference makes the
        // call, whereas Firebase removes it only from the location of the reference it is called
        // on.
        registrations.filter { it.listener === listener }.forEach {
            it.active = false
            registrations.remove(it)
        }
    }

    /**
     * Replaces the value at path; null, or a map left empty, removes the node.
     */
    @Synchronized
    internal fun write(path: List<String>, value: Any?) {
        val old = root
        root = put(old, path, normalize(MAPPER.convertValue(value, Any::class.java), System.currentTimeMillis()))
        for (registration in registrations.toList()) {
            notify(registration, valueAt(old, registration.path), valueAt(root, registration.path), initial = false)
        }
    }

    private fun notify(registration: Registration, old: Any?, new: Any?, initial: Boolean) {
        val key = registration.path.lastOrNull()
        when (val listener = registration.listener) {
            is ValueEventListener -> if (initial || old != new) {
                deliver(registration) { listener.onDataChange(DataSnapshot(key, new)) }
            }
            is ChildEventListener -> {
                val oldChildren = old as? Map<*, *> ?: emptyMap<String, Any>()
                val newChildren = new as? Map<*, *> ?: emptyMap<String, Any>()
                var previous: String? = null
                // Children are visited in plain string order of their keys, so "10" comes before
                // "9"; Firebase's key order puts integer-like keys first, in numeric order.
                for (child in newChildren.keys.map { it as String }.sorted()) {
                    val snapshot = DataSnapshot(child, newChildren[child])
                    val previousChild = previous
                    if (!oldChildren.containsKey(child)) {
                        deliver(registration) { listener.onChildAdded(snapshot, previousChild) }
                    } else if (oldChildren[child] != newChildren[child]) {
                        deliver(registration) { listener.onChildChanged(snapshot, previousChild) }
                    }
                    previous = child
                }
                for (child in oldChildren.keys.filter { !newChildren.containsKey(it) }) {
                    val snapshot = DataSnapshot(child as String, oldChildren[child])
                    deliver(registration) { listener.onChildRemoved(snapshot) }
                }
            }
        }
    }

    private fun deliver(registration: Registration, event: () -> Unit) {
        mainHandler.post { if (registration.active) event() }
    }

    private fun valueAt(node: Any?, path: List<String>): Any? {
        return path.fold(node) { current, key -> (current as? Map<*, *>)?.get(key) }
    }

    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val children = LinkedHashMap<String, Any>()
        (node as? Map<*, *>)?.forEach { (key, child) -> children[key as String] = child!! }
        val child = put(children[path[0]], path.subList(1, path.size), value)
        if (child == null) children.remove(path[0]) else children[path[0]] = child
        return if (children.isEmpty()) null else children
    }

    /**
     * Turns Jackson's tree into stored values: no nulls or empty maps, whole numbers as Long and
     * server timestamps as the write's time.
     */
    private fun normalize(value: Any?, now: Long): Any? {
        return when (value) {
            ServerValue.TIMESTAMP -> now
            is Map<*, *> -> {
                val children = LinkedHashMap<String, Any>()
                value.forEach { (key, child) -> normalize(child, now)?.let { children[key as String] = it } }
                if (children.isEmpty()) null else children
            }
            is Float, is Double -> {
                val number = (value as Number).toDouble()
                if (number == Math.floor(number) && !number.isInfinite()) number.toLong() else number
            }
            is Number -> value.toLong()
            else -> value
        }
    }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: List<String>) {
    val key: String?
        get() = path.lastOrNull()

    fun child(pathString: String): DatabaseReference {
        return DatabaseReference(database, path + pathString.split("/").filter { it.isNotEmpty() })
    }

    /**
     * Unlike Firebase, this returns no Task. It also accepts keys containing ".", "#", "$", "[" or
     * "]", which Firebase rejects with an exception.
     */
    fun setValue(value: Any?) {
        database.write(path, value)
    }

    fun removeValue() {
        database.write(path, null)
    }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.addListener(path, listener)
        return listener
    }

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        database.addListener(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        database.removeListener(listener)
    }

    fun removeEventListener(listener: ChildEventListener) {
        database.removeListener(listener)
    }
}

class DataSnapshot internal constructor(val key: String?, val value: Any?) {
    fun <T> getValue(valueType: Class<T>): T? {
        // Conversion goes through Jackson rather than Firebase's own mapper, so Firebase's
        // @PropertyName and @Exclude have no effect here, and a field with no matching property
        // fails instead of being skipped with a warning.
        return if (value == null) null else MAPPER.convertValue(value, valueType)
    }
}

class DatabaseError internal constructor(private val message: String) {
    fun toException(): Exception = Exception(message)
}

object ServerValue {
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}

interface ChildEventListener {
    fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?)

    fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?)

    fun onChildRemoved(snapshot: DataSnapshot)

    fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?)

    fun onCancelled(error: DatabaseError)
}
