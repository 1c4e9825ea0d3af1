// Stands in for xUtils' ResponseInfo (not served): the body of a successful response.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
