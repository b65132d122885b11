package com.tallaren.mango.util;

import java.util.Optional;
import java.util.function.Supplier;

/** Stand-in core: a value made by its supplier on the first get(), once, thread safe. */
public class LazyInitSupplier<T> implements Supplier<T> {
    private final Supplier<T> supplier;
    private volatile T value;

    public LazyInitSupplier(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    @Override
    public T get() {
        T result = value;
        if (result == null)
            synchronized (this) {
                if (value == null)
                    value = supplier.get();
                result = value;
            }
        return result;
    }

    /** The value where get() has made it, else empty. */
    public Optional<T> getIfInitialized() {
        return Optional.ofNullable(value);
    }
}
