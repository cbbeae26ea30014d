package unnamed;

import multime.MultiME;

/**
 * Hash table keyed by int values. Each entry records the frame in which
 * it was last used, so that old entries can be evicted.
 */
public final class IntCache {
    /**
     * The hash table data.
     */
    private transient CacheEntry[] buckets;

    /**
     * The total number of entries in the hash table.
     */
    public transient int count;

    /**
     * Rehashes the table when count exceeds this threshold.
     */
    private int threshold;

    static {
        MultiME.classLoaded("ai");
    }

    /**
     * Constructs a new, empty hashtable with the specified initial 
     * capacity.
     *
     * @param      initialCapacity   the initial number of buckets.
     * @exception  IllegalArgumentException  if the initial capacity is less
     *               than zero.
     */
    private IntCache(int initialCapacity) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException();
        }
        if (initialCapacity == 0) {
            initialCapacity = 1;
        }
        buckets = new CacheEntry[initialCapacity];
        threshold = (initialCapacity * 75) / 100;
    }

    public IntCache() {
        this(11);
    }

    /**
     * Returns the value to which the specified key is mapped in this hashtable
     * and marks the entry as used in the given frame.
     *
     * @param   element   a key in the hashtable.
     * @param   frameCounter   the frame in which the entry is used.
     * @return  the value to which the key is mapped in this hashtable;
     *          <code>null</code> if the key is not mapped to any value in
     *          this hashtable.
     */
    public final synchronized Object touch(int element, int frameCounter) {
        int hash = element;
        int index = (hash & 0x7FFFFFFF) % buckets.length;
        CacheEntry tab[] = buckets;
        for (CacheEntry e = tab[index]; e != null; e = e.next) {
            if ((e.hash == hash) && (e.key == element)) {
                e.lastUsed = frameCounter;
                return e.value;
            }
        }
        return null;
    }

    /**
     * Increases the capacity of and internally reorganizes this 
     * hashtable, in order to accommodate and access its entries more 
     * efficiently.  This method is called automatically when the 
     * number of keys in the hashtable reaches the threshold. 
     */
    private void rehash() {
        int oldCapacity = buckets.length;
        CacheEntry[] oldMap = buckets;
        int newCapacity = oldCapacity * 2 + 1;
        CacheEntry[] newMap = new CacheEntry[newCapacity];
        threshold = (newCapacity * 75) / 100;
        buckets = newMap;

        for (int i = oldCapacity; i-->0;) {
            for (CacheEntry old = oldMap[i]; old != null;) {
                CacheEntry e = old;
                old = old.next;
                int index = (e.hash & 0x7FFFFFFF) % newCapacity;
                e.next = newMap[index];
                newMap[index] = e;
            }
        }
    }

    /**
     * Maps the specified <code>element</code> to the specified 
     * <code>value</code> in this hashtable.
     *
     * @param   element the hashtable key.
     * @param   value   the value.
     * @return  the previous value of the specified key in this hashtable,
     *          or <code>null</code> if it did not have one.
     * @exception  NullPointerException  if the value is 
     *               <code>null</code>.
     */
    public final synchronized Object put(int element, Object value) {
        // Make sure the value is not null
        if (value == null) {
            throw new NullPointerException();
        }

        // Makes sure the key is not already in the hashtable.
        int hash = element;
        CacheEntry tab[] = buckets;
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for (CacheEntry e = tab[index]; e != null; e = e.next) {
            if ((e.hash == hash) && (e.key == element)) {
                Object old = e.value;
                e.value = value;	
                e.lastUsed = GameCore2.frameCounter;
                return old;
            }
        }

        if (count >= threshold) {
            // Rehash the table if the threshold is exceeded
            rehash();

            return put(element, value);
        } 

        // Creates the new entry.
        CacheEntry e = new CacheEntry();
        e.hash = hash;
        e.key = element;
        e.lastUsed = GameCore2.frameCounter;
        e.value = value;
        e.next = tab[index];
        tab[index] = e;
        count++;
        return null;
    }

    /**
     * Removes the key (and its corresponding value) from this 
     * hashtable.
     *
     * @param   element   the key that needs to be removed.
     * @return  the value to which the key had been mapped in this hashtable,
     *          or <code>null</code> if the key did not have a mapping.
     */
    private synchronized Object remove(int element) {
        int hash = element;
        int index = (hash & 0x7FFFFFFF) % buckets.length;
        CacheEntry tab[] = buckets;
        for (CacheEntry e = tab[index], prev = null; e != null;
             prev = e, e = e.next) {
            if ((e.hash == hash) && (e.key == element)) {
                if (prev != null) {
                    prev.next = e.next;
                } else {
                    tab[index] = e.next;
                }
                count--;
                return e.value;
            }
        }
        return null;
    }

    public final synchronized String toString() {
        return "not support";
    }

    public final synchronized boolean evictOne(int keepSince) {
        CacheEntry oldest = null;
        int Number = 0;
        for (int i = buckets.length; i-- > 0;) {
            for (CacheEntry e = buckets[i]; e != null; e = e.next) {
                ++Number;
                if (oldest == null ||
                    (e.lastUsed < oldest.lastUsed)) {
                    oldest = e;
                }
            }
        }
        if (Number > 1 &&
            oldest.lastUsed < keepSince - 5) {
            remove(oldest.key);
            return true;
        } else {
            return false;
        }
    }

    public final synchronized void evictOlderThan(int keepSince) {
        for (int i = buckets.length; i-- > 0;) {
            for (CacheEntry e = buckets[i]; e != null; e = e.next) {
                if (e.lastUsed < keepSince - 5) {
                    remove(e.key);
                }
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ai");
    }

    public static void staticSuperCleaningRoutine() {}
}
