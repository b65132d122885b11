package com.tallaren.mango.spring.components.executors;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/** Stand-in core: the core's executors (a bean of the runtime context). */
public class MangoExecutors {
    private final ExecutorService executor;

    public MangoExecutors(ExecutorService executor) {
        this.executor = executor;
    }

    /** A CompletableFuture completed with the future's result, waited for on the core's executor. */
    @SuppressWarnings("unchecked")
    public <T> CompletableFuture<T> makeCompletable(Future<T> future) {
        if (future instanceof CompletableFuture)
            return (CompletableFuture<T>) future;
        return CompletableFuture.supplyAsync(() -> {
            try {
                return future.get();
            } catch (ExecutionException e) {
                throw new CompletionException(e.getCause());
            } catch (InterruptedException e) {
                throw new CompletionException(e);
            }
        }, executor);
    }
}
