/*
 * Keeps Indexable elements in an ArrayList for order and position, and mirrors them in a HashMap
 * from getKey() to element so that get(String) finds one without a scan. Each add, remove, set and
 * clear changes both structures, while contains, indexOf and the other reads go to the list alone.
 * The map holds one element per key, so when two elements share a key the list keeps both but the
 * map keeps the last one put. The two internal getters hold the lock only while reading a field,
 * not across the operation that follows.
 */
package com.elvefen.faces.android.db.dao;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class IndexedList implements List<Indexable>
{
	private ArrayList<Indexable> mList;
	private HashMap<String, Indexable> mMap;
	private ArrayList<Indexable> getList()
	{
		synchronized (this)
		{
			return mList;
		}
	}
	private HashMap<String, Indexable> getMap()
	{
		synchronized (this)
		{
			return mMap;
		}
	}
	public IndexedList()
	{
		mList = new ArrayList<Indexable>();
		mMap = new HashMap<String, Indexable>();
	}
	public IndexedList(int capacity)
	{
		mList = new ArrayList<Indexable>(capacity);
		mMap = new HashMap<String, Indexable>(capacity);
	}
	@Override
	public boolean add(Indexable object)
	{
		getMap().put(object.getKey(), object);
		return getList().add(object);
	}

	@Override
	public void add(int location, Indexable object)
	{
		getMap().put(object.getKey(), object);
		getList().add(location, object);
	}

	@Override
	public boolean addAll(@NonNull Collection<? extends Indexable> collection)
	{
		for (Indexable indexable : collection)
		{
			getMap().put(indexable.getKey(), indexable);
		}
		return getList().addAll(collection);
	}

	@Override
	public boolean addAll(int location, Collection<? extends Indexable> collection)
	{
		for (Indexable indexable : collection)
		{
			getMap().put(indexable.getKey(), indexable);
		}
		return getList().addAll(location, collection);
	}

	@Override
	public void clear()
	{
		getMap().clear();
		getList().clear();
	}

	@Override
	public boolean contains(Object object)
	{
		return getList().contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection)
	{
		return getList().containsAll(collection);
	}

	@Override
	public Indexable get(int location) {
		// Returns null instead of throwing when location is at or past the end.
		if (location<getList().size())
		{
			return getList().get(location);
		}
		else
		{
			return null;
		}
	}

	@Override
	public int indexOf(Object object)
	{
		return getList().indexOf(object);
	}

	@Override
	public boolean isEmpty()
	{
		return getList().isEmpty();
	}

	@Override
	public Iterator<Indexable> iterator()
	{
		// The wrapper records the last element returned, so remove() can drop that element's key
		// from the map after removing it from the list.
		final Iterator<Indexable> it = getList().iterator();
		return new Iterator<Indexable>()
		{
			private Indexable mLast;

			@Override
			public boolean hasNext()
			{
				return it.hasNext();
			}

			@Override
			public Indexable next()
			{
				mLast = it.next();
				return mLast;
			}

			@Override
			public void remove()
			{
				it.remove();
				if (mLast != null)
				{
					getMap().remove(mLast.getKey());
				}
			}
		};
	}

	@Override
	public int lastIndexOf(Object object)
	{
		return getList().lastIndexOf(object);
	}

	@Override
	public ListIterator<Indexable> listIterator()
	{
		// Returns the list's own iterator, so set, add or remove through it change the list only
		// and leave the key map as it was.
		return getList().listIterator();
	}

	@Override
	public ListIterator<Indexable> listIterator(int location)
	{
		return getList().listIterator(location);
	}

	@Override
	public Indexable remove(int location)
	{
		// The list removal runs first, so a bad index throws before the map is touched.
		Indexable removeIndexable = getList().remove(location);
		getMap().remove(removeIndexable.getKey());
		return removeIndexable;
	}

	@Override
	public boolean remove(Object object)
	{
		if (object == null)
		{
			return false;
		}
		if (!(object instanceof Indexable))
		{
			return false;
		}
		Indexable indexable = (Indexable)object;
		boolean removed = getList().remove(indexable);
		if (removed)
		{
			getMap().remove(indexable.getKey());
		}
		return removed;
		
	}

	@Override
	public boolean removeAll(Collection<?> collection)
	{
		// Null and non-Indexable members are skipped; every other member's key is removed from the
		// map whether or not that member is in this list.
		for (Object object : collection)
		{
			if (object == null)
			{
				continue;
			}
			if (!(object instanceof Indexable))
			{
				continue;
			}
			Indexable indexable = (Indexable)object;
			getMap().remove(indexable.getKey());
		}
		return getList().removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection)
	{
		// drop the map entries of the elements that will not be retained
		for (Indexable indexable : getList())
		{
			if (indexable == null)
			{
				continue;
			}
			// Membership is decided by the given collection's contains method, the same test the
			// list's retainAll applies afterward.
			if (!collection.contains(indexable))
			{
				getMap().remove(indexable.getKey());
			}
		}
		return getList().retainAll(collection);
	}

	@Override
	public Indexable set(int location, Indexable object)
	{
		// The replaced element's key is dropped from the map before the new key is added.
		String key = object.getKey();
		Indexable old = getList().set(location, object);
		// When the old and new elements share a key, removing first and putting second leaves the
		// new element mapped.
		getMap().remove(old.getKey());
		getMap().put(key, object);
		return old;
	}

	@Override
	public int size()
	{
		return getList().size();
	}

	@Override
	public List<Indexable> subList(int start, int end)
	{
		// The returned view is backed by the list only, so changes made through it do not reach
		// the map.
		return getList().subList(start, end);
	}

	@Override
	public Object[] toArray()
	{
		return getList().toArray();
	}

	@Override
	public <T> T[] toArray(T[] array)
	{
		return getList().toArray(array);
	}
	
	public Indexable get(String key)
	{
		return getMap().get(key);
	}
	/**
	 * Changes only the map and leaves the list as it is, so the key lookup and the list can differ
	 * afterward.
	 */
	public void removeForMap(String key)
	{
		getMap().remove(key);
	}
	/**
	 * Maps the element under its key without adding it to the list.
	 */
	public void addForMap(Indexable object)
	{
		getMap().put(object.getKey(), object);
	}
}
