/*
 * Extracts the JWT from the "X-Auth-Token" header of the verify-state response and passes it, or
 * null, to the listener.
 */
package com.pelvaria.licensing.android.callbacks;

import java.util.Iterator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

public class GetJwtTokenCallback implements Callback<Response> {

    private GetJwtTokenListener callback;

    public GetJwtTokenCallback(GetJwtTokenListener callback) {
        this.callback = callback;
    }

    @Override
    public void success(Response response, Response response2) {
        String jwtToken = null;

        List<Header> headers = response.getHeaders();
        Iterator<Header> iter = headers.iterator();
        while (iter.hasNext()) {
            Header header = iter.next();
            String name = header.getName();
            // The name check is exact and case-sensitive, so a header sent as "x-auth-token" is
            // missed and the listener gets null. The first matching header wins.
            if ((null != name) && (name.equals("X-Auth-Token"))) {
                jwtToken = header.getValue();
                break;
            }
        }

        // Both paths call the listener unconditionally, so it must be non-null.
        callback.onResult(jwtToken);
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        callback.onResult(null);
    }

    public interface GetJwtTokenListener {
        void onResult(String s);
    }
}
