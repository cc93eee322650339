package app.device;

import java.util.Collections;
import java.util.List;

public class CollectionUtil
{
	/**
	 * The list itself, or an empty one for null, so a for-each loop needs no null check.
	 */
	public static <T> Iterable<T> nonNull(List<T> list)
	{
		return (null != list) ? list : Collections.<T>emptyList();
	}
}
