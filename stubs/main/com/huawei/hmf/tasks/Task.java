/*
 * Stand-in for Huawei's HMF task (not served here): the result of work running on another thread.
 */
package com.huawei.hmf.tasks;

import java.util.concurrent.CompletableFuture;

public class Task<TResult> {
    final CompletableFuture<TResult> future;

    Task(CompletableFuture<TResult> future) {
        this.future = future;
    }
}
