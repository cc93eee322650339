package app.sync;

import java.util.Enumeration;

import app.location.api.Component;
import app.device.SynchronizedMap;

/**
 * Counts are kept as Long but returned as int, so the (int) cast wraps any count above int range.
 */
public class ReferenceCounter<T> implements Component
{
public SynchronizedMap<T, Long> counts = new SynchronizedMap<T, Long>();

/**
Get all keys contained in the map.
*/
public Enumeration<T> keys()
	{return counts.keys();}

/**
Increment the reference count for the given item.  The reference count is zero
if the item is not managed by the counter.
	@return The new reference count
*/
public int increment(T item)
	{
	Long i1 = counts.get(item);
	long val = 1L;
	if (i1 != null) {val = 1L + i1;}
	counts.put(item, val);
	return (int)val;
	}

/**
Decrement the reference count for the given item.  The item is removed from
the counter once its count reaches zero, and negative one is returned if the
item is not managed by the counter.
	@return The new reference count
*/
public int decrement(T item)
	{
	Long i1 = counts.get(item);
	if (null == i1)
		{
		// An untracked item gives -1 rather than 0, which lets callers spot an unbalanced
		// decrement.
		return -1;
		}

	long val = i1 - 1L;
	// The entry is dropped at zero, so keys() lists only items still referenced.
	if (0L == val)
		{
		counts.remove(item);
		}
	else
		{
		counts.put(item, val);
		}
	return (int)val;
	}

/**
Get the current reference count for the given item.
	@return The number of references on the item; zero is returned if the
		item is not tracked by the counter
*/
public int count(T item)
	{
	Long i1 = counts.get(item);
	return null == i1 ? 0 : (int)i1.longValue();
	}
}
