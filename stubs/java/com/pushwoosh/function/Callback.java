// Stand-in for the Pushwoosh SDK's com.pushwoosh.function.Callback (the push service cannot be had here).
package com.pushwoosh.function;

public interface Callback<T, E extends Exception> {
	void process(Result<T, E> result);
}
