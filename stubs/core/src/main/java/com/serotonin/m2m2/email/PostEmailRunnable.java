package com.serotonin.m2m2.email;

/** Stand-in core: runs after an email was sent (or failed); isSuccess tells which. */
public abstract class PostEmailRunnable implements Runnable {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
