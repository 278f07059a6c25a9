/*
 * Mutable holder for one value, letting anonymous classes update a value declared in an enclosing
 * method.
 */
package com.norletra.vo;

public class BasicWrap<T> {

    private T param;

    public BasicWrap() {
    }

    public BasicWrap(T param) {
        this.param = param;
    }

    public void set(T param) {
        this.param = param;
    }

    public T get() {
        return param;
    }

}
