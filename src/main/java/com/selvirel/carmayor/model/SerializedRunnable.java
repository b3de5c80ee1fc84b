/*
 * Wraps a Runnable so it can be passed where a Serializable is required; run() forwards to the
 * wrapped task.
 */
package com.selvirel.carmayor.model;

import java.io.Serializable;

public class SerializedRunnable implements Serializable, Runnable {

    private static final long serialVersionUID = 1L;

    private Runnable runnable;

    public SerializedRunnable() {

    }

    public SerializedRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Needs a wrapped Runnable: after the no-argument constructor the field is null, and this call
     * throws a NullPointerException.
     */
    @Override
    public void run() {
        runnable.run();
    }
}
