package com.melmefen.slingshot.map;

import com.google.common.collect.Maps;
import com.melmefen.slingshot.helper.WavePatternHolder;
import com.melmefen.slingshot.helper.WheelMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Map class to store for each pattern the list of WheelMarker
 *
 */
public class MarkerPatternMap implements Map<WavePatternHolder, List<WheelMarker>> {

	/**
	 * Parallel lists. Keys are matched through WavePatternHolder.equals by indexOf, which is a
	 * linear search.
	 */
	List<WavePatternHolder>		patterns;
	List<List<WheelMarker>>			markers;

	/**
	 * Constructor
	 */
	public MarkerPatternMap() {
		patterns 	= new ArrayList<WavePatternHolder>();
		markers 	= new ArrayList<List<WheelMarker>>();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#clear()
	 */
	@Override
	public void clear() {
		patterns.clear();
		markers.clear();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#containsKey(java.lang.Object)
	 */
	@Override
	public boolean containsKey(final Object key) {

		// A key of another type throws ClassCastException.
		return patterns.contains((WavePatternHolder) key);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#containsValue(java.lang.Object)
	 */
	@Override
	public boolean containsValue(final Object value) {

		return markers.contains((List<WheelMarker>) value);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#entrySet()
	 */
	@Override
	public Set<java.util.Map.Entry<WavePatternHolder, List<WheelMarker>>> entrySet() {
		if (patterns.size() == 0) {
			return new HashSet<java.util.Map.Entry<WavePatternHolder, List<WheelMarker>>>();
		}

		final Set<java.util.Map.Entry<WavePatternHolder, List<WheelMarker>>> set = new HashSet<java.util.Map.Entry<WavePatternHolder, List<WheelMarker>>>();

		int index = 0;
		for (final WavePatternHolder s : patterns) {
			final Map.Entry<WavePatternHolder, List<WheelMarker>> im = Maps.immutableEntry(s, markers.get(index++));
			set.add(im);

		}
		return set;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#get(java.lang.Object)
	 */
	@Override
	public List<WheelMarker> get(final Object key) {
		final int index = patterns.indexOf((WavePatternHolder) key);
		if (index == -1) {
			return null;
		}

		return markers.get(index);
	}

	/**
	 * Get list object on index
	 *
	 * @param index
	 * @return
	 */
	public List<WheelMarker> get(final int index) {
		// An index at or past the end gives null, but a negative index still throws.
		if (index >= markers.size()) {
			return null;
		}
		return markers.get(index);
	}

	/**
	 * Get key on index
	 *
	 * @param index
	 * @return
	 */
	public WavePatternHolder getKey(final int index) {
		// The bound is checked against markers, which has the same size as patterns while both
		// lists stay in step.
		if (index >= markers.size()) {
			return null;
		}
		return patterns.get(index);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return (patterns.size() == 0);

	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#keySet()
	 */
	@Override
	public Set<WavePatternHolder> keySet() {
		// TreeSet needs WavePatternHolder to be Comparable, otherwise this throws
		// ClassCastException. Keys that compare as equal collapse into one.
		return new TreeSet<WavePatternHolder>(patterns);

	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public List<WheelMarker> put(final WavePatternHolder key, final List<WheelMarker> value) {
		final int index = patterns.indexOf(key);
		if (index != -1) {
			// Key already there, replace
			final List<WheelMarker> temp = new ArrayList<WheelMarker>(markers.get(index));
			markers.set(index, value);
			return temp;
		} else {
			// add new
			patterns.add(key);
			markers.add(value);
			return null;
		}

	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#putAll(java.util.Map)
	 */
	@Override
	public void putAll(final Map<? extends WavePatternHolder, ? extends List<WheelMarker>> map) {
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#remove(java.lang.Object)
	 */
	@Override
	public List<WheelMarker> remove(final Object key) {
		final int index = patterns.indexOf((WavePatternHolder) key);
		if (index == -1) {
			return null;
		}
		// Returns the removed marker list.
		patterns.remove(index);
		return markers.remove(index);
	}

	/**
	 * Removes the entry on index
	 *
	 * @param index
	 * @return
	 */
	public List<WheelMarker> remove(final int index) {
		// Each list is checked on its own, so an empty map returns null without throwing. An
		// out-of-range index still throws.
		if (patterns.size() > 0) {
			patterns.remove(index);
		}
		if (markers.size() > 0) {
			markers.remove(index);
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#size()
	 */
	@Override
	public int size() {
		return patterns.size();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#values()
	 */
	@Override
	public Collection<List<WheelMarker>> values() {
		// Live backing list.
		return markers;
	}

}
