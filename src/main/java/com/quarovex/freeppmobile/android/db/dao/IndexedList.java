/*
 * Keeps Indexable elements in an ArrayList for ordered, positional access and mirrors them in a
 * HashMap from getKey() to element, so get(String) finds an element by key without a scan. The
 * add, remove, set, clear and retainAll methods change both structures, while contains, indexOf
 * and the other queries go to the list alone and compare with equals. The map holds one element
 * per key: among elements sharing a key the latest added wins, and removing any of them drops the
 * key even though others with it stay in the list.
 */
package com.quarovex.freeppmobile.android.db.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class IndexedList implements List<Indexable> {

	private ArrayList<Indexable> mList;
	private HashMap<String, Indexable> mMap;

	public IndexedList() {
		mList = new ArrayList<Indexable>();
		mMap = new HashMap<String, Indexable>();
	}

	/**
	 * The same capacity is passed to both structures, since each element has one list slot and one
	 * map entry.
	 */
	public IndexedList(int size) {
		mList = new ArrayList<Indexable>(size);
		mMap = new HashMap<String, Indexable>(size);
	}

	@Override
	public boolean add(Indexable object) {
		// getKey runs before the list changes, so a null element fails without touching either
		// structure.
		mMap.put(object.getKey(), object);
		return mList.add(object);
	}

	@Override
	public void add(int location, Indexable object) {
		mMap.put(object.getKey(), object);
		mList.add(location, object);

	}

	@Override
	public boolean addAll(Collection<? extends Indexable> collection) {
		// Keys are stored in the collection's order, so of two elements with one key the later one
		// stays in the map.
		for (Indexable obj : collection) {
			mMap.put(obj.getKey(), obj);
		}
		return mList.addAll(collection);
	}

	@Override
	public boolean addAll(int location, Collection<? extends Indexable> collection) {
		for (Indexable obj : collection) {
			mMap.put(obj.getKey(), obj);
		}
		return mList.addAll(location, collection);
	}

	@Override
	public void clear() {
		mMap.clear();
		mList.clear();

	}

	@Override
	public boolean contains(Object object) {
		return mList.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return mList.containsAll(collection);
	}

	@Override
	public Indexable get(int location) {
		return mList.get(location);
	}

	@Override
	public int indexOf(Object object) {
		return mList.indexOf(object);
	}

	@Override
	public boolean isEmpty() {
		return mList.isEmpty();
	}

	@Override
	public Iterator<Indexable> iterator() {
		final Iterator<Indexable> it = mList.iterator();
		return new Iterator<Indexable>() {
			// Holds the element returned by the latest next(), whose key remove() must drop from
			// the map.
			private Indexable mLast;

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public Indexable next() {
				mLast = it.next();
				return mLast;
			}

			@Override
			public void remove() {
				// The list removal runs first; if it throws because next() was not called, the map
				// is left unchanged.
				it.remove();
				if (mLast != null) {
					mMap.remove(mLast.getKey());
				}
			}
		};
	}

	@Override
	public int lastIndexOf(Object object) {
		return mList.lastIndexOf(object);
	}

	@Override
	public ListIterator<Indexable> listIterator() {
		return mList.listIterator();
	}

	@Override
	public ListIterator<Indexable> listIterator(int location) {
		return mList.listIterator(location);
	}

	@Override
	public Indexable remove(int location) {
		// Removing an element that has a null key, or removing through the list iterator or
		// subList, bypasses or corrupts the map. Only the methods in this class keep both in step.
		Indexable obj = mList.remove(location);
		mMap.remove(obj.getKey());
		return obj;
	}

	@Override
	public boolean remove(Object object) {
		boolean removed = false;
		if (object != null && object instanceof Indexable) {
			Indexable value = (Indexable) object;
			removed = mList.remove(value);
			if (removed) {
				mMap.remove(value.getKey());
			}

		}
		return removed;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		// The key of every Indexable in the collection is dropped from the map, even for elements
		// that are not in this list.
		for (Object o : collection) {
			if (o != null && o instanceof Indexable) {
				Indexable value = (Indexable) o;
				if (mMap.remove(value.getKey()) == null) {
					continue;
				}
			}
		}
		return mList.removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		boolean changed = mList.retainAll(collection);
		// rebuild the index from the retained elements
		mMap.clear();
		// With duplicate keys, the element that comes last in list order ends up in the map.
		for (Indexable obj : mList) {
			mMap.put(obj.getKey(), obj);
		}
		return changed;
	}

	@Override
	public Indexable set(int location, Indexable object) {
		// The key of the replaced element is dropped from the map before the new key is added.
		String key = object.getKey();
		Indexable old = mList.set(location, object);
		// Removing the old key before putting the new one matters when both share a key: the other
		// order would delete the entry just added.
		mMap.remove(old.getKey());
		mMap.put(key, object);
		return old;
	}

	@Override
	public int size() {
		return mList.size();
	}

	@Override
	public List<Indexable> subList(int start, int end) {
		return mList.subList(start, end);
	}

	@Override
	public Object[] toArray() {
		return mList.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return mList.toArray(array);
	}

	public Indexable get(String key) {
		// Returns null when no element has this key; with duplicates, the one last put in the map.
		return mMap.get(key);
	}
}
