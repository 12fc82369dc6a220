// Stand-in for the support library's android.support.v4.util.ArraySet: a Set that keeps its
// elements in the framework's android.util.ArraySet (API 23).
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E>
{
	/**
	 * Needs API 23, unlike the library's class.
	 */
	private final android.util.ArraySet<E> set = new android.util.ArraySet<>();

	public ArraySet()
	{
	}

	@Override
	public Iterator<E> iterator()
	{
		return set.iterator();
	}

	@Override
	public int size()
	{
		return set.size();
	}

	@Override
	public boolean add(final E element)
	{
		return set.add(element);
	}

	@Override
	public boolean remove(final Object element)
	{
		return set.remove(element);
	}

	@Override
	public boolean contains(final Object element)
	{
		return set.contains(element);
	}
}
