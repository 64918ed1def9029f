/*
 * Stores per-device lists of integer readings as a Map keyed by device address string, backed by
 * two parallel lists where the address at position i owns the list at position i. Every method
 * that adds or removes changes both lists at the same index, which keeps them aligned. Lookups
 * scan the address list with indexOf, so they take time linear in the number of devices. The entry
 * and key views are fresh sorted copies built on each call, not live views.
 */
package com.melmefen.slingshot.map;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * This class is used to store the recent Rssi values read from devices
 */
public class DeviceRssiMap implements Map<String, List<Integer>> {

	/**
	 * A key appears at most once, because put replaces the value in place whenever indexOf finds
	 * the key.
	 */
	List<String>		deviceAddress;
	List<List<Integer>>	rssi;

	public DeviceRssiMap() {
		deviceAddress 	= new ArrayList<String>();
		rssi			= new ArrayList<List<Integer>>();
	}
	/*
	 * (non-Javadoc)
	 * @see java.util.Map#clear()
	 */
	@Override
	public void clear() {
		deviceAddress.clear();
		rssi.clear();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#containsKey(java.lang.Object)
	 */
	@Override
	public boolean containsKey(final Object key) {
		return deviceAddress.contains((String) key);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#containsValue(java.lang.Object)
	 */
	@Override
	public boolean containsValue(final Object value) {
		// Matching uses List.equals, so a different list holding the same numbers in the same
		// order counts as present.
		return rssi.contains((List<Integer>) value);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#entrySet()
	 */
	@Override
	public Set<java.util.Map.Entry<String, List<Integer>>> entrySet() {
		if (deviceAddress.size() == 0) {
			return Collections.emptySet();
		}
		// Entries are ordered by stringCompare on their addresses; since keys are unique, no two
		// entries compare equal and the set drops none of them.
		final Comparator<Entry<String, List<Integer>>> comparator = new Comparator<Entry<String, List<Integer>>>() {
			@Override
			public int compare(final Map.Entry<String, List<Integer>> o1, final Map.Entry<String, List<Integer>> o2) {
				return stringCompare(o1.getKey(), o2.getKey());
			}

		};
		final ConcurrentSkipListSet<java.util.Map.Entry<String, List<Integer>>> set = new ConcurrentSkipListSet<java.util.Map.Entry<String, List<Integer>>>(comparator);

		// index walks rssi in step with the for-each over deviceAddress, pairing each address with
		// its own list.
		int index = 0;
		for (final String s : deviceAddress) {
			set.add(Maps.immutableEntry(s, rssi.get(index++)));

		}
		return set;
	}

	/**
	 * Compares char by char and returns the difference of the first unequal pair, otherwise the
	 * length difference; e.g. "AB" vs "AC" gives 'B' - 'C' = -1, and "AB" vs "ABC" gives 2 - 3 =
	 * -1.
	 */
	public static int stringCompare(final String str1, final String str2) {

		final int lengthStr1 = str1.length();
		final int lengthStr2 = str2.length();

		final int min = Math.min(lengthStr1, lengthStr2);
		char ch1, ch2;
		for (int i = 0; i < min; i++) {
			ch1 = str1.charAt(i); // character of the 1st string
			ch2 = str2.charAt(i); // character of the 2nd string
			if (ch1 != ch2) {
				return ch1 - ch2;
			}
		}
		if (lengthStr1 != lengthStr2) {
			return lengthStr1 - lengthStr2;
		} else {
			return 0;
		}

	}
	/*
	 * (non-Javadoc)
	 * @see java.util.Map#get(java.lang.Object)
	 */
	@Override
	public List<Integer> get(final Object key) {
		final int index = deviceAddress.indexOf((String) key);
		if (index == -1) {
			return null;
		}
		return rssi.get(index);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return (deviceAddress.size() == 0);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#keySet()
	 */
	@Override
	public Set<String> keySet() {
		// Sorted copy in natural String order, so adding to or removing from it leaves the map
		// unchanged.
		return new TreeSet<String>(deviceAddress);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public List<Integer> put(final String key, final List<Integer> value) {
		// An existing key keeps its position and takes the new list, and the old list comes back
		// as a new ArrayList copy. A new key goes to the end of both lists, and null is returned.
		final int index = deviceAddress.indexOf(key);
		if (index != -1) {
			// Key already there, replace
			final List<Integer> temp = new ArrayList<Integer>(rssi.get(index));
			rssi.set(index, value);
			return temp;
		} else {
			// add new
			deviceAddress.add(key);
			rssi.add(value);
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#putAll(java.util.Map)
	 */
	@Override
	public void putAll(final Map<? extends String, ? extends List<Integer>> map) {
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#remove(java.lang.Object)
	 */
	@Override
	public List<Integer> remove(final Object key) {
		final int index = deviceAddress.indexOf((String) key);
		if (index == -1) {
			return null;
		}
		// The copy is taken before both lists lose the same index, so the two lists stay aligned.
		final List<Integer> temp = new ArrayList<Integer>(rssi.get(index));
		deviceAddress.remove(index);
		rssi.remove(index);
		return temp;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#size()
	 */
	@Override
	public int size() {
		return deviceAddress.size();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#values()
	 */
	@Override
	public Collection<List<Integer>> values() {
		// Backing list in insertion order, matching the key positions index for index.
		return rssi;
	}

}
