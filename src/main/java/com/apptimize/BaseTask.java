/*
 * Base of the tasks that BatchQueue groups, and each subclass supplies run.
 */
package com.apptimize;

abstract class BaseTask implements Runnable {
    static int count;

    @Override
    public abstract void run();
}
