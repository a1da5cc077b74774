/*
 * Builds one shared Retrofit instance on first use, with Gson conversion and an OkHttp client
 * using 60-second read and connect timeouts, and hands out BibleApi proxies created from it.
 */
package landatro;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class ApiClient {
    private static Retrofit retrofit;

    public static Retrofit getRetrofit() {
        if (retrofit == null) {
            OkHttpClient httpClient = createHttpClient();

            // The landatro.base-url system property is read only when this instance is first
            // built; later changes to it have no effect.
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("landatro.base-url", "https://api.landatro.com/v1/"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient)
                    .build();}
        return retrofit;
    }
    public static BibleApi getApi() {
        return getRetrofit().create(BibleApi.class);
    }
    private static OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();
    }

}
