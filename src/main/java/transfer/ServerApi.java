/*
 * Declares one streamed GET whose whole URL is passed with each call; @Streaming lets the body be
 * read as a stream instead of buffered.
 */
package transfer;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Fetches a file (or a service answer) from the URL given.
 */
public interface ServerApi {
    @Streaming
    @GET
    Call<ResponseBody> fetch(@Url String url);

    /**
     * Holder is loaded on the first call, so the Retrofit instance is built once, lazily, under
     * the JVM's class initialization lock.
     */
    static ServerApi get() {
        return Holder.API;
    }

    final class Holder {
        // Every call passes a full URL, which replaces this base.
        static final ServerApi API = new Retrofit.Builder()
                .baseUrl("http://localhost/")
                .build()
                .create(ServerApi.class);

        private Holder() {
        }
    }
}
