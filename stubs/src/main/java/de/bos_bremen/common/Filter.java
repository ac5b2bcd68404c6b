// Stand-in for the middleware's filter, which is not to be had.
package de.bos_bremen.common;

public interface Filter<T> {

    boolean accept(T object);
}
