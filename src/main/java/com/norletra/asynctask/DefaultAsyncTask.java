/*
 * Supplies no-op versions of all three steps, each returning null, so a subclass overrides only
 * the steps it needs.
 */
package com.norletra.asynctask;

/**
 * 如果只想重写before、background或者after中的部分方法 就继承此类
 */
public class DefaultAsyncTask<R1, R2> extends AsyncTask<R1, R2> {

    @Override
    public R2 background(R1 param) {
        return null;
    }

    @Override
    public void after(R2 result) {

    }

    @Override
    public R1 before() {
        return null;
    }

}
