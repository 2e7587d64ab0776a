package com.telvofen.time.extensions

/**
 * Keeps duplicates and the order of this; each element costs a contains call on other.
 */
infix fun <T> Iterable<T>.intersect(other: Iterable<T>): Iterable<T> = this.filter(other::contains)

/**
 * Same as intersect, but with a custom equality; each element scans other, so it is O(n*m).
 */
fun <T> Iterable<T>.intersect(other: Iterable<T>, areEqual: (T, T) -> Boolean): Iterable<T> = filter { el -> other.any { areEqual(el, it) } }

/** Maps every key to the elements of [other] that match it by [predicate]. */
fun <K, V> Iterable<K>.asKeysForValues(other: Iterable<V>, predicate: (key: K, element: V) -> Boolean): Map<K, Iterable<V>>
        = associateBy({it}, { key -> other.filter { predicate(key, it) } })
