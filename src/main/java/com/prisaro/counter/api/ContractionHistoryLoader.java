/*
 * Fetches a session's contraction history from the server as a raw Gson JsonArray. A lazily
 * created singleton builds one Retrofit client rooted at BASE_URL plus "/historyv2/". fetchHistory
 * posts to that root plus the session id and hands the parsed array, or the failure, to the
 * caller's callback asynchronously.
 */
package com.prisaro.counter.api;

import com.google.gson.JsonArray;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class ContractionHistoryLoader {
    private static final String POST_BASE_URL = Const.BASE_URL + "/historyv2/";

    private static final String ACCEPT_JSON_HEADER = "Accept: application/json";
    private static final String CONTENT_TYPE = "Content-Type: application/json;charset=utf-8";

    private static Retrofit sRetrofit;

    private interface HistoryAPI {
        @Headers({CONTENT_TYPE, ACCEPT_JSON_HEADER})
        @POST("{ChannelId}/")
        Call<JsonArray> getHistory(@Path("ChannelId") String userId);
    }

    private HistoryAPI mService;

    // SingleTon
    private static class Holder {
        private static final ContractionHistoryLoader INSTANCE = new ContractionHistoryLoader();
    }

    public static ContractionHistoryLoader getInstance() {
        return Holder.INSTANCE;
    }

    private ContractionHistoryLoader() {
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
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();
        }

        mService = sRetrofit.create(HistoryAPI.class);
    }

    /**
     * Returns at once; the request runs asynchronously through OkHttp and its outcome reaches
     * callback.
     */
    public void fetchHistory(String sessionId, Callback<JsonArray> callback) {
        mService.getHistory(sessionId).enqueue(callback);
    }
}
