/*
 * Immutable outcome that can only be built through OK, okData and error. A failure has null data
 * and a message, and a success has data and a null message.
 */
package com.elmemex.base;

import kotlin.Unit;

/**
 * The outcome of a call: success with its data, or failure with a message.
 */
public class ResponseBean<T> {
    /**
     * A shared success with no data, typed on Kotlin's Unit so that Kotlin callers get a non-null
     * value.
     */
    public static final ResponseBean<Unit> OK = new ResponseBean<>(true, Unit.INSTANCE, null);

    private final boolean success;
    private final T data;
    private final String msg;

    private ResponseBean(boolean success, T data, String msg) {
        this.success = success;
        this.data = data;
        this.msg = msg;
    }

    public static <T> ResponseBean<T> error(String msg) {
        return new ResponseBean<>(false, null, msg);
    }

    public static <T> ResponseBean<T> okData(T data) {
        return new ResponseBean<>(true, data, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }
}
