/*
 * A Vector that sorts in place and hands out iterators whose remove() does nothing.
 */
package app.device;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

import app.location.api.ItemCollection;

public class SortableVector<T>
	extends Vector<T>
	implements ItemCollection<T>
{

	public SortableVector()
	{
		super();
	}

	public SortableVector(int size)
	{
		super(size);
	}

	public SortableVector(SortableVector<T> copy)
	{
		super(copy);
	}

	/**
	 * Shallow copy: the new vector holds the same element references.
	 */
	public ItemCollection<T> copy()
	{
		return new SortableVector<T>(this);
	}

	@Override
	public Object clone()
	{
		return new SortableVector<T>(this);
	}

	/**
	 * Sorts a snapshot array, then writes it back through a list iterator, one set per position.
	 * Being synchronized, it runs under the same lock as Vector's own methods.
	 */
	@Override
	public synchronized void sort(final Comparator<? super T> comparator)
	{
		final Object[] objects = toArray();
		Arrays.sort((T[]) objects, comparator);
		final ListIterator<T> iterator = listIterator();
		for (final Object object : objects) {
			iterator.next();
			iterator.set((T) object);
		}
	}

	public static class ForwardingIterator<T>
		implements java.util.Iterator<T>
	{

		public ForwardingIterator(final java.util.Iterator<T> delegate)
		{
			this.delegate = delegate;
		}

		@Override
		public boolean hasNext()
		{
			return delegate.hasNext();
		}

		@Override
		public T next()
		{
			return delegate.next();
		}

		/**
		 * Intentionally empty, so removal through iterator() leaves the vector unchanged.
		 */
		@Override
		public void remove()
		{
		}

		public java.util.Iterator<T> delegate;
	}

	@Override
	public Iterator<T> iterator()
	{
		return new ForwardingIterator<T>(super.iterator());
	}

	/**
	 * Widens the protected Vector method to public.
	 */
	@Override
	public void removeRange(final int fromIndex, final int toIndex)
	{
		super.removeRange(fromIndex, toIndex);
	}
}
