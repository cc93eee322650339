/*
 * Negates String.compareTo, ordering "b" before "a"; non-String elements throw ClassCastException.
 */
package app.data;

import java.util.Comparator;

// sorts strings in descending order
public class ReverseComparator implements Comparator {
	public ReverseComparator(TrackLogManager manager) {}

	@Override
	public int compare(Object o1, Object o2) { return -((String)o1).compareTo((String)o2);
}}
