/*
 * Runs HTTP GET requests for the SDK through OkHttp and reports each result to a callback as a
 * response body plus a WErrorCode. A handler instance holds a fixed URL and a parameter map;
 * request() encodes the map into a query string and starts a RequestTask on the AsyncTask thread
 * pool. The task does the blocking call in doInBackground, records an error code there, and
 * onPostExecute or onCancelled passes the body and code to the callback. Parameters are read at
 * request() time, so they must be set before calling it.
 */
package com.zensatia.ads.sdk.common;

import android.os.AsyncTask;
import android.os.Handler;

import com.zensatia.ads.sdk.WErrorCode;
import com.zensatia.ads.sdk.common.util.DeviceUtils;
import com.zensatia.ads.sdk.common.util.ObjectUtil;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpHandler {
    /**
     * A no-argument Handler binds to the Looper of the thread that first loads this class; it is
     * used only to deliver the failure callback when a task cannot be started.
     */
    static private Handler s_handler = new Handler();

    private Map<String, Object> m_params = new HashMap<>();
    private String m_url;
    private OkHttpClient m_client;

    public HttpHandler(String url) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Connect, read and write each time out after 5 seconds; a timeout surfaces as an
        // IOException in doInBackground.
        clientBuilder.connectTimeout(5, TimeUnit.SECONDS);
        clientBuilder.readTimeout(5, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(5, TimeUnit.SECONDS);

        clientBuilder.addInterceptor(new UserAgentInterceptor(DeviceUtils.getUserAgent()));

        m_client = clientBuilder.build();

        m_url = url;
    }


    // send and set the callback called in the main thread
    class RequestTask extends AsyncTask<String, String, String> {
        private Callback<String> m_callback;
        private WErrorCode m_errorCode = WErrorCode.SUCCESS;
        private String m_url;

        RequestTask(String url, String params, Callback<String> callback) {
            m_url = url;

            if(params != null) {
                // getParamStr() returns null for an empty map, so no bare "?" is appended.
                m_url += "?" + params;
            }

            m_callback = callback;
        }

        @Override
        protected String doInBackground(String... uri) {
            String responseString = null;

            try {
                Request.Builder builder = new Request.Builder();
                builder.url(m_url);
                builder.get();

                Request request = builder.build();
                Response response = m_client.newCall(request).execute();
                // check NO_FILL and error response codes
                if (response.code() == HttpURLConnection.HTTP_NO_CONTENT) {
                    m_errorCode = WErrorCode.NO_FILL;
                } else if (!response.isSuccessful()) {
                    m_errorCode = WErrorCode.UNKNOWN_ERROR;
                }

                responseString = response.body().string();
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
                m_errorCode = WErrorCode.INTERNAL_ERROR;

            } catch (IOException e) {
                e.printStackTrace();
                m_errorCode = WErrorCode.NETWORK_TIMEOUT;

            }

            return responseString;
        }

        @Override
        protected void onCancelled(String result) {
            try {
                if(m_callback != null) {
                    m_callback.onResult(result, WErrorCode.CANCELLED);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onPostExecute(String result) {
            try {
                WErrorCode errorCode = WErrorCode.SUCCESS;

                if (m_errorCode != WErrorCode.SUCCESS) {
                    errorCode = m_errorCode;
                } else if (ObjectUtil.isEmpty(result)) {
                    errorCode = WErrorCode.UNKNOWN_ERROR;
                }

                if(m_callback != null) {
                    m_callback.onResult(result, errorCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    } // end of RequestTask

    static String urlEncodeUTF8(String s) {
        try {
            return URLEncoder.encode(s,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch is not expected to run.
            throw  new UnsupportedOperationException(e);
        }
    }

    /**
     * Builds key=value pairs joined by "&", skipping entries whose key or value is empty; a List
     * value repeats its key per element, e.g. {"id":["a","b"]} gives id=a&id=b, and "x y" encodes
     * as x+y. Pair order follows HashMap iteration, not insertion order.
     */
    static String urlEncodeUTF8(Map<?,?> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?,?> entry : map.entrySet()) {
            if(ObjectUtil.isEmpty(entry.getKey()) || ObjectUtil.isEmpty(entry.getValue())) {
                continue;
            }

            if(entry.getValue() instanceof List<?>) {
                List list = (List)entry.getValue();
                for (Object obj : list) {
                    // The separator depends on the builder length, so skipped entries never leave
                    // a stray "&".
                    if(sb.length() > 0) {
                        sb.append("&");
                    }

                    sb.append(String.format("%s=%s",
                            urlEncodeUTF8(entry.getKey().toString()),
                            urlEncodeUTF8(obj.toString())));
                }
            } else {
                if(sb.length() > 0) {
                    sb.append("&");
                }

                sb.append(String.format("%s=%s",
                        urlEncodeUTF8(entry.getKey().toString()),
                        urlEncodeUTF8(entry.getValue().toString())));
            }
        }

        return sb.toString();
    }

    public void addParam(String key, String value) {
        // An existing key is overwritten.
        m_params.put(key, value);
    }

    public String getParamStr() {
        if(m_params.size() <= 0) {
            return null;
        }

        return urlEncodeUTF8(m_params);
    }

    public void request() {
        request(null);
    }

    public void request(final Callback<String> callback) {
        try {
            // The thread pool lets several requests run in parallel instead of queuing on the
            // serial executor.
            new RequestTask(m_url, getParamStr(), callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR );
        } catch (Exception e) {
            if(callback != null) {
                // A start failure is still reported asynchronously through the handler, matching
                // the normal path.
                s_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onResult(null, WErrorCode.UNKNOWN_ERROR);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    public void setParams(Map<String, Object> params) {
        // Replaces every earlier parameter, including ones from addParam; List values are allowed
        // here and expand as repeated keys.
        m_params.clear();
        m_params.putAll(params);
    }
}
