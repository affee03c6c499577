/*
 * Extends xUtils RequestParams so that each instance gets a 10-second connect timeout. Its
 * toString gives a readable string with the URI, the query parameters, the body content and the
 * keys of the body parameters.
 */
package com.ixmetec.pushmessage.http;

import android.text.TextUtils;

import java.util.List;

import org.xutils.common.util.KeyValue;
import org.xutils.http.RequestParams;

public class MParam extends RequestParams {
    private static final int TIME_OUT = 10000;

    public MParam(String uri) {
        super(uri);
        setUpHeader();
    }


    private void setUpHeader() {
        setConnectTimeout(TIME_OUT); // 默认超时时间
    }


    @SuppressWarnings("deprecation")
    @Override
    public String toString() {

        StringBuilder result = new StringBuilder(super.toString());
        List<KeyValue> list = getQueryStringParams();
        // A '?' is added only when the URI has none and there is at least one query pair, so a URI
        // with no parameters is left unchanged.
        if (result.indexOf("?") < 0 && list.size() > 0) {
            result.append('?');
        }
        for (int i = 0; i < list.size(); i++) {
            KeyValue kv = list.get(i);
            result.append('&').append(kv.key).append('=').append(kv.value);
        }

        if(!TextUtils.isEmpty(getBodyContent())) {
            result.append("\nBodyContent").append(" : ").append(getBodyContent());
        }

        List<KeyValue> listFile = getBodyParams();
        if (listFile.size() > 0)
            result.append("files:");
        for (int i = 0; i < listFile.size(); i++) {
            KeyValue kv = listFile.get(i);
            result.append(kv.key).append(";");
        }
        // Each query pair is written with a leading '&', so the first one after '?' reads "?&".
        // The replace removes that, turning "u?&a=1&b=2" into "u?a=1&b=2".
        return result.toString().replace("?&", "?");


    }


}
