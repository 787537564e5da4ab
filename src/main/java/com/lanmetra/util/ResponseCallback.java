package com.lanmetra.util;

/**
 * Result of a named task: onSuccess with the task's result, or onError when it failed.
 */
public interface ResponseCallback {
    void onSuccess(String task, Object result);

    /**
     * Only the task name is passed; the cause of the failure is not.
     */
    void onError(String task);
}
