/*
 * Declares the Retrofit endpoints used by BibleService: bible, bible list, passage, book list and
 * language lookups that take caller-supplied headers, plus a form-encoded token request and a JSON
 * app-connect request.
 */
package landatro;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.renvaren.app.lib.scripture.landatro.response.AuthTokenResponse;
import org.renvaren.app.lib.scripture.landatro.response.BibleItem;
import org.renvaren.app.lib.scripture.landatro.response.BibleListResponse;
import org.renvaren.app.lib.scripture.landatro.response.BookListResponse;
import org.renvaren.app.lib.scripture.landatro.response.LanguageListResponse;
import org.renvaren.app.lib.scripture.landatro.response.PassageResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface BibleApi {
    @GET("bibles/{bibleId}")
    Call<BibleItem> e(@Path("bibleId") int bibleId, @HeaderMap Map<String, String> headers);

    /**
     * languageRanges is sent as one language_ranges[] value; a comma-separated string is not split
     * into separate parameters.
     */
    @GET("bibles")
    Call<BibleListResponse> d(
            @Query("language_ranges[]") String languageRanges,
            @Query("all_available") boolean allAvailable,
            @HeaderMap Map<String, String> headers
    );

    @GET("bibles/{bibleId}/passages/{passage}")
    Call<PassageResponse> g(
            @Path("bibleId") int bibleId,
            @Path("passage") String passage,
            @Query("format") String format,
            @Query("include_headings") boolean includeHeadings,
            @Query("include_notes") boolean includeNotes,
            @HeaderMap Map<String, String> headers
    );

    /**
     * The leading slash makes Retrofit resolve this path against the host root, so the path part
     * of the base URL is dropped; the same holds for the connect endpoint below.
     */
    @FormUrlEncoded
    @POST("/auth/token")
    Call<AuthTokenResponse> c(
            @Header("Authorization") String basicAuthHeader,
            @Field("grant_type") String grantType
    );

    @Headers("Content-Type: application/json")
    @POST("/admin/developers/{developerId}/apps:connect")
    Call<ResponseBody> b(
            @Path("developerId") String developerId,
            @Body Map<String, String> requestBody,
            @HeaderMap Map<String, String> headers
    );

    /**
     * Null arguments for pageSize, fields or nextPageToken are left out of the query, and each
     * element of fields becomes its own fields[] parameter.
     */
    @GET("languages")
    Call<LanguageListResponse> a(
            @Query("page_size") String pageSize,
            @Query("fields[]") List<String> fields,
            @Query("page_token") String nextPageToken,
            @Query("country") String countryCode,
            @Query("bibles_available") boolean availableOnly,
            @HeaderMap Map<String, String> headers
    );

    /**
     * canon carries whatever tag the caller passes; BibleService sends a language tag here.
     */
    @GET("bibles/{bibleId}/books")
    Call<BookListResponse> f(
            @Path("bibleId") int bibleId,
            @Query("canon") String canon,
            @HeaderMap Map<String, String> headers
    );
}
