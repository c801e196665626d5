package org.calranor.geea.spark2;

/**
 * An id and the value kept for it.
 */
public class Pair<K, V>
{
    private final K id;
    private final V value;

    public Pair(K id, V value)
    {
        this.id = id;
        this.value = value;
    }

    public K getId()
    {
        return id;
    }

    public V getValue()
    {
        return value;
    }
}
