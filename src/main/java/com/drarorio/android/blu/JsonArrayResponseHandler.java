package com.drarorio.android.blu;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for an interface that answers a JSON array. A request without an answer, or with an
 * answer that is no JSON array, ends in onFailure with a JSONArray as well.
 */
abstract class JsonArrayResponseHandler extends JsonHttpResponseHandler {
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        onFailure(statusCode, headers, throwable, (JSONArray) null);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        onFailure(statusCode, headers, throwable, (JSONArray) null);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        onFailure(statusCode, headers, new JSONException("No JSON array"), (JSONArray) null);
    }
}
