/*
 * Unchecked exception that wraps an underlying cause, with or without a message, so callers need
 * not declare it.
 */
package cn.com.talrevex.wolf.cache.exception;

public class RuntimeMemcachedException extends RuntimeException{
	
	public  RuntimeMemcachedException(final String message , final Throwable throwable){
		super(message,throwable);
	}
	
	public RuntimeMemcachedException(final Throwable throwable){
		super(throwable);
	}

}
