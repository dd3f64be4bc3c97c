// Stands in for com.google.android.gms:play-services-tasks (RuntimeExecutionException), which is not served here.
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
