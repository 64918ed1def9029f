/*
 * Maps each WheelMarker to a WavePatternHolder using two parallel lists, keys and values, where
 * the key at position i owns the value at position i. put replaces a value in place or appends to
 * both lists, and remove deletes the same index from both. Lookups use indexOf, so key matching
 * follows WheelMarker.equals. entrySet is built from the inner MyMapEntry and MyMapSet classes: it
 * checks that the lists have the same length, pairs them by index, and wraps the pairs in a
 * snapshot set whose entries refuse setValue.
 */
package com.melmefen.slingshot.map;

import com.melmefen.slingshot.helper.WavePatternHolder;
import com.melmefen.slingshot.helper.WheelMarker;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class is used to store the pattern for each zoneWheelMarker
 */
public class PatternZoneMap implements Map<WheelMarker, WavePatternHolder> {

	/**
	 * A key appears at most once, because put replaces the value in place when indexOf finds the
	 * key.
	 */
	private List<WheelMarker>		keys;
	private List<WavePatternHolder>		values;

	public PatternZoneMap() {
		keys = new ArrayList<WheelMarker>();
		values = new ArrayList<WavePatternHolder>();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#size()
	 */
	@Override
	public int size() {

		return keys.size();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return (size() == 0);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public WavePatternHolder put(final WheelMarker key, final WavePatternHolder value) {
		// Unlike the list-valued maps, this returns the previous value object itself, not a copy.
		// A new key is appended with its value, and null is returned.
		final int index = keys.indexOf(key);
		if (index != -1) {
			// Key already there, replace
			final WavePatternHolder temp = values.get(index);
			values.set(index, value);
			return temp;
		} else {
			// add new
			keys.add(key);
			values.add(value);
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#clear()
	 */
	@Override
	public void clear() {
		keys.clear();
		values.clear();
	}

	/* (non-Javadoc)
	 * @see java.util.Map#keySet()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Set keySet() {
		// Sorted copy in the keys' natural order, so building it requires WheelMarker to be
		// Comparable. It is not a live view.
		return new TreeSet<WheelMarker>(keys);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#values()
	 */
	@Override
	public Collection values() {
		// Backing list in insertion order, aligned index for index with keys.
		return values;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#entrySet()
	 */
	@Override
	public Set entrySet() {
		// The pairing below needs both lists to be the same length. A mismatch throws
		// IllegalStateException instead of matching keys to the wrong values or running past the
		// end of values.
		if(keys.size() != values.size()){
			throw new IllegalStateException("InternalError: keys and values out of sync");
		}
		final List list = new ArrayList();
		// Entries are created in insertion order, one MyMapEntry per index.
		for(int p=0; p<keys.size(); p++){
			final MyMapEntry myMapEntry = new MyMapEntry(keys.get(p), values.get(p));
			list.add(myMapEntry);
		}
		// The set wraps a new list built on this call, so later map changes do not appear in it.
		return new MyMapSet(list);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#containsKey(java.lang.Object)
	 */
	@Override
	public boolean containsKey(final Object key) {
		return keys.contains((WheelMarker)key);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#containsValue(java.lang.Object)
	 */
	@Override
	public boolean containsValue(final Object value) {
		return values.contains((WavePatternHolder)value);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#get(java.lang.Object)
	 */
	@Override
	public WavePatternHolder get(final Object key) {
		final int index = keys.indexOf((WheelMarker)key);
		if (index == -1) {
			return null;
		}
		return values.get(index);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#remove(java.lang.Object)
	 */
	@Override
	public WavePatternHolder remove(final Object key) {
		final int index = keys.indexOf((WheelMarker)key);
		if (index == -1) {
			return null;
		}
		final WavePatternHolder temp = values.get(index);
		keys.remove(index);
		values.remove(index);
		return temp;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#putAll(java.util.Map)
	 */
	@Override
	public void putAll(final Map<? extends WheelMarker, ? extends WavePatternHolder> map) {
	}

	/**
	 * Read-only pair of key and value; entries are ordered by their keys' natural order through
	 * compareTo.
	 */
	public class MyMapEntry implements Map.Entry<WheelMarker, WavePatternHolder>, Comparable {

		private WheelMarker		key;
		private WavePatternHolder		value;

		/**
		 * @param aKey
		 * @param aValue
		 */
		MyMapEntry(final WheelMarker aKey, final WavePatternHolder aValue) {
			key = aKey;
			value = aValue;
		}

		/* (non-Javadoc)
		 * @see java.util.Map.Entry#getKey()
		 */
		@Override
		public WheelMarker getKey() {

			return key;
		}

		/* (non-Javadoc)
		 * @see java.util.Map.Entry#getValue()
		 */
		@Override
		public WavePatternHolder getValue() {

			return value;
		}

		/* (non-Javadoc)
		 * @see java.util.Map.Entry#setValue(java.lang.Object)
		 */
		@Override
		public WavePatternHolder setValue(final WavePatternHolder newValue) {
			throw new UnsupportedOperationException("setValue");
		}

		/* (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		@SuppressWarnings("unchecked")
		@Override
		public int compareTo(final Object arg0) {
			// Orders by casting this entry's key to Comparable and comparing it with the other
			// entry's key; any object that is not a MyMapEntry throws IllegalArgumentException.
			if (arg0 instanceof MyMapEntry) {
				final WheelMarker aKey = ((MyMapEntry) arg0).getKey();
				return ((Comparable) key).compareTo(aKey);
			} else {
				throw new IllegalArgumentException("Huh? Not a MapEntry?");
			}
		}
	}

	/**
	 * MyMapSet Class
	 */
	public class MyMapSet extends AbstractSet {
		/**
		 * AbstractSet needs only iterator and size; contains, equals and hashCode are derived from
		 * the iterator.
		 */
		List	list;

		/**
		 * @param aList
		 */
		MyMapSet(final List aList) {
			list = aList;
		}

		/* (non-Javadoc)
		 * @see java.util.AbstractCollection#iterator()
		 */
		@Override
		public Iterator iterator() {
			// Removing through this iterator changes only the snapshot list, never the map's keys
			// and values.
			return list.iterator();
		}

		/* (non-Javadoc)
		 * @see java.util.AbstractCollection#size()
		 */
		@Override
		public int size() {
			return list.size();
		}
	}
}
