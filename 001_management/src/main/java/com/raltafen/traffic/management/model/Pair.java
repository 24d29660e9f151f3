/*
 * Holds one key and one value, set only by the constructor and read through getters, so neither
 * changes after construction.
 */
package com.raltafen.traffic.management.model;

import java.io.Serializable;

/**
 * An immutable key and value, returned over Dubbo.
 */
public class Pair<K, V> implements Serializable {
    private K key;
    private V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null key or value prints as "null", because string concatenation turns null into that
        // text.
        return "Pair{" +
                "key=" + key +
                ", value=" + value +
                '}';
    }
}
