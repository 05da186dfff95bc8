/*
 * Sends a single init ping to the stats service. On a ThreadHelper worker it appends the encoded
 * common parameters to baseUrl and runs a blocking OkHttp GET, then logs the response body. The
 * instance is a lazily created singleton, built under the class lock.
 */
package com.seltetra.net;

import com.seltetra.utils.TestXlog;
import com.seltetra.utils.ThreadHelper;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class StatManager {
    public static String baseUrl = "http://api.stats.example/cast";
    static StatManager instance;
    public static StatManager getInstance() {
        synchronized (StatManager.class) {
            if(instance == null) {
                instance = new StatManager();
            }
            return instance;
        }
    }

    public void sendInit() {
        ThreadHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String url = baseUrl + "/cast_sdk_init" ;
                String params = RequestParams.encodeParams(new HashMap<String, String>()) ;
                // The payload is appended as returned; if encodeParams gave null, the query value
                // becomes the text "null".
                String urlRequest = url + "?data=" + params;
                // A new client is created for every sendInit call.
                OkHttpClient client = new OkHttpClient();
                final Request request = new Request.Builder()
                        .url(urlRequest)
                        .build();
                final Call call = client.newCall(request);
                try {
                    // execute blocks until the response arrives, so it runs off the calling
                    // thread. Any exception is swallowed, so a failed request leaves no log.
                    Response response = call.execute();
                    String result = response.body().string();
                    TestXlog.i("StatManager", "stat init result is " + result);
                } catch (Exception e) {
                }
            }
        });

    }
}
