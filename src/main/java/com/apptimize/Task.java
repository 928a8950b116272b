package com.apptimize;

/**
 * Task represents the contract of an executable piece of code.
 */
public interface Task {
    /**
     * Execute the task.
     */
    void execute();
}
