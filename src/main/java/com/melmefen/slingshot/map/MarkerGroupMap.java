/*
 * Maps each device address to its list of WheelMarker objects through two parallel lists, the
 * address at position i owning the marker list at position i. Adds and removes change both lists
 * at one index to keep them aligned, and key lookups scan the address list with indexOf. Besides
 * the Map methods, it offers get and remove by position, which use the same index at which put
 * appended the key.
 */
package com.melmefen.slingshot.map;

import com.google.common.collect.Maps;
import com.melmefen.slingshot.helper.WheelMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Map class to store for each device address the list of WheelMarker identified
 *
 */
public class MarkerGroupMap implements Map<String, List<WheelMarker>> {

	/**
	 * Positions here follow insertion order, and the index-based get and remove rely on that.
	 */
	List<String>						deviceAddressList;	// used as LinkedHashMap
	List<List<WheelMarker>>				groupMarkers;

	public MarkerGroupMap() {
		deviceAddressList 	= new ArrayList<String>();
		groupMarkers		= new ArrayList<List<WheelMarker>>();
	}

	/* (non-Javadoc)
	 * @see java.util.Map#clear()
	 */
	@Override
	public void clear() {
		deviceAddressList.clear();
		groupMarkers.clear();
	}

	/* (non-Javadoc)
	 * @see java.util.Map#containsKey(java.lang.Object)
	 */
	@Override
	public boolean containsKey(final Object key) {

		return deviceAddressList.contains((String) key);
	}

	/* (non-Javadoc)
	 * @see java.util.Map#containsValue(java.lang.Object)
	 */
	@Override
	public boolean containsValue(final Object value) {

		return groupMarkers.contains((List<WheelMarker>) value);
	}

	/* (non-Javadoc)
	 * @see java.util.Map#entrySet()
	 */
	@Override
	public Set<java.util.Map.Entry<String, List<WheelMarker>>> entrySet() {
		if (deviceAddressList.size() == 0) {
			return new HashSet<java.util.Map.Entry<String, List<WheelMarker>>>();
		}

		// Builds a new unordered HashSet of immutable entries on each call; editing the set does
		// not change the map.
		final Set<java.util.Map.Entry<String, List<WheelMarker>>> set = new HashSet<java.util.Map.Entry<String, List<WheelMarker>>>();

		int index = 0;
		for (final String s : deviceAddressList) {
			final Map.Entry<String, List<WheelMarker>> im = Maps.immutableEntry(s, groupMarkers.get(index++));
			set.add(im);

		}
		return set;
	}

	/* (non-Javadoc)
	 * @see java.util.Map#get(java.lang.Object)
	 */
	@Override
	public List<WheelMarker> get(final Object key) {
		final int index = deviceAddressList.indexOf((String) key);
		if (index == -1) {
			return null;
		}

		return groupMarkers.get(index);
	}

	/**
	 * Get list object on index
	 *
	 * @param index
	 * @return
	 */
	public List<WheelMarker> get(final int index) {

		// Out-of-range positions throw IndexOutOfBoundsException from the list, while get(Object)
		// returns null for an unknown key.
		return groupMarkers.get(index);
	}

	/* (non-Javadoc)
	 * @see java.util.Map#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return (deviceAddressList.size() == 0);

	}

	/* (non-Javadoc)
	 * @see java.util.Map#keySet()
	 */
	@Override
	public Set<String> keySet() {
		// Sorted copy in natural String order, not a live view.
		return new TreeSet<String>(deviceAddressList);

	}

	/* (non-Javadoc)
	 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public List<WheelMarker> put(final String key, final List<WheelMarker> value) {
		// An existing key keeps its position and takes the new list, and the old list is returned
		// as a copy. A new key is appended to both lists, and null is returned.
		final int index = deviceAddressList.indexOf(key);
		if (index != -1) {
			// Key already there, replace
			final List<WheelMarker> temp = new ArrayList<WheelMarker>(groupMarkers.get(index));
			groupMarkers.set(index, value);
			return temp;
		} else {
			// add new
			deviceAddressList.add(key);
			groupMarkers.add(value);
			return null;
		}

	}

	/* (non-Javadoc)
	 * @see java.util.Map#putAll(java.util.Map)
	 */
	@Override
	public void putAll(final Map<? extends String, ? extends List<WheelMarker>> map) {
	}

	/* (non-Javadoc)
	 * @see java.util.Map#remove(java.lang.Object)
	 */
	@Override
	public List<WheelMarker> remove(final Object key) {
		// An empty map returns null straight away; indexOf would also give -1 here.
		if (deviceAddressList.size() == 0) {
			return null;
		}
		final int index = deviceAddressList.indexOf((String) key);
		if (index == -1) {
			return null;
		}
		// The copy is taken before both lists lose the same index.
		final List<WheelMarker> temp = new ArrayList<WheelMarker>(groupMarkers.get(index));
		deviceAddressList.remove(index);
		groupMarkers.remove(index);
		return temp;
	}

	/**
	 * Removes the entry on index
	 *
	 * @param index
	 * @return
	 */
	public List<WheelMarker> remove(final int index) {
		// Both lists lose the same index, so later entries shift down together; e.g. removing
		// index 1 of three entries moves the third entry to index 1. The removed list is not
		// returned.
		deviceAddressList.remove(index);
		groupMarkers.remove(index);
		return null;
	}

	/* (non-Javadoc)
	 * @see java.util.Map#size()
	 */
	@Override
	public int size() {
		return deviceAddressList.size();
	}

	/* (non-Javadoc)
	 * @see java.util.Map#values()
	 */
	@Override
	public Collection<List<WheelMarker>> values() {
		// Backing list in insertion order.
		return groupMarkers;
	}

}
