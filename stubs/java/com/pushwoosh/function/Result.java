// Stand-in for the Pushwoosh SDK's com.pushwoosh.function.Result (the push service cannot be had here).
package com.pushwoosh.function;

/** The outcome of a push-service call: data on success, else the exception. */
public class Result<T, E extends Exception> {
	private final T data;
	private final E exception;

	public Result(T data, E exception) {
		this.data = data;
		this.exception = exception;
	}

	public boolean isSuccess() {
		return exception == null;
	}

	public T getData() {
		return data;
	}

	public E getException() {
		return exception;
	}
}
