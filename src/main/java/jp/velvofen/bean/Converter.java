/*
 * Declares a single-method conversion from a T input to an R result.
 */
package jp.velvofen.bean;

public interface Converter<T, R> {
	R convert(T input);
}
