// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.util.adt.cache.concurrent;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps at most the given number of entries; the least recently used goes first. */
public class SynchronizedLRUCache<K, V> {
	private final LinkedHashMap<K, V> mMap;

	public SynchronizedLRUCache(final int pCapacity) {
		this.mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(final Map.Entry<K, V> pEldest) {
				return this.size() > pCapacity;
			}
		};
	}

	public synchronized V get(final K pKey) {
		return this.mMap.get(pKey);
	}

	public synchronized V put(final K pKey, final V pValue) {
		return this.mMap.put(pKey, pValue);
	}
}
