package main.java.com.agilent.creak;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LinkedHashMap bounded by MAX_ENTRIES: after each insertion that pushes the size above the limit,
 * the eldest entry is evicted, which is the least recently used one in access order.
 */
public class MyLinkedHashMap<K,V> extends LinkedHashMap<K,V> {
	private int MAX_ENTRIES = 1000;

	public MyLinkedHashMap(int initialCapacity, float loadFactor, boolean accessOrder) {
		super(initialCapacity, loadFactor, accessOrder);
	}

	public void setMax(int val) { this.MAX_ENTRIES = val; }
	
    @Override protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > MAX_ENTRIES;
    }
}
