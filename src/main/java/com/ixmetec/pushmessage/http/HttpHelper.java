/*
 * Posts requests through the shared xUtils HTTP manager and returns its Cancelable, so the caller
 * can cancel the request. upLoadFile builds a multipart MParam from the URL, adds each map entry
 * as a body parameter and hands it to post. The callback receives the raw response body as a
 * String.
 */
package com.ixmetec.pushmessage.http;

import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.x;

/*
 * 网络请求，基于xUtils3
 */
public class HttpHelper {

    public static Callback.Cancelable post(MParam param, Callback.CommonCallback<String> callback) {
        return x.http().post(param, callback);
    }

    /**
     * 上传文件，params的每一项作为body参数，multipart方式提交
     */
    public static Callback.Cancelable upLoadFile(String url, Map<String, Object> params,
                                                 Callback.CommonCallback<String> callback) {
        MParam param = new MParam(url);
        param.setMultipart(true);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            param.addBodyParameter(entry.getKey(), entry.getValue());
        }
        return post(param, callback);
    }
}
