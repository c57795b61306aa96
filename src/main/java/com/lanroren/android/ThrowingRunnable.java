/*
 * Task type like Runnable, except that run may throw any checked exception.
 */
package com.lanroren.android;

public interface ThrowingRunnable {
    void run() throws Exception;
}
