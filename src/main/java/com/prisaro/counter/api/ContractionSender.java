/*
 * Posts one serialized action to the server for a session. A lazily created singleton builds a
 * Retrofit client rooted at BASE_URL plus "/postv2/", with bodies converted by
 * ToStringConverterFactory. sendAction sends the action JSON as the form field "data" to that root
 * plus the session id and reports the response as a String to the caller's callback.
 */
package com.prisaro.counter.api;

import com.prisaro.counter.api.converter.ToStringConverterFactory;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class ContractionSender {
    private static final String POST_BASE_URL = Const.BASE_URL + "/postv2/";

    private static final String ACCEPT_CHARSET = "Accept-Charset: UTF-8";

    private interface SendDataApi {
        /**
         * FormUrlEncoded makes the JSON travel as data=<url-encoded JSON> in the request body
         * rather than as a JSON body.
         */
        @FormUrlEncoded
        @Headers(ACCEPT_CHARSET)
        @POST("{ChannelId}/")
        Call<String> sendData(@Path("ChannelId") String userId, @Field("data") String data);
    }

    /**
     * Set only in the constructor, which Holder runs once, so one client serves every call.
     */
    private static Retrofit sRetrofit;

    private SendDataApi mService;

    // SingleTon
    private static class Holder {
        private static final ContractionSender INSTANCE = new ContractionSender();
    }

    public static ContractionSender getInstance() {
        return Holder.INSTANCE;
    }

    private ContractionSender() {
        if (sRetrofit == null) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            OkHttpClient okClient = new OkHttpClient.Builder()
                    .addInterceptor(interceptor)
                    .build();
            sRetrofit =
                    new Retrofit.Builder()
                            .baseUrl(POST_BASE_URL)
                            .client(okClient)
                            .addConverterFactory(new ToStringConverterFactory())
                            .build();
        }

        mService = sRetrofit.create(SendDataApi.class);
    }

    /**
     * Asynchronous; for session "abc" the body goes to .../postv2/abc/ and the reply string, or
     * the failure, reaches callback.
     */
    public void sendAction(String sessionId, String actionJson, Callback<String> callback) {
        mService.sendData(sessionId, actionJson).enqueue(callback);
    }
}
