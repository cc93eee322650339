package app.device;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;

/**
 * A queue of items, oldest first, read through an Enumeration.
 */
public class EnumerableList<T> extends LinkedList<T>
{
	public Enumeration<T> elements()
	{
		return Collections.enumeration(this);
	}
}
