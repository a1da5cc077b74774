/*
 * Wraps the landatro API for callers: each load method enqueues an asynchronous Retrofit call,
 * stores the parsed result in a field read through a getter, and reports the outcome through a
 * ResultCallback. Credentials and keys come from setters and must be set before the calls that use
 * them; the app key goes into the header of each bible, passage, language and book request. Book
 * lists are fetched only after an auth chain: fetchAuthToken obtains a bearer token, connectApp
 * posts the app connection, then requestBooks runs. Language lists are paged recursively into one
 * list, sorted, then published.
 */
package landatro;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import builder.PassageRequestBuilder;

import passage.PassageLoader;
import passage.PassageRequest;

import app.util.StringUtils;

import okhttp3.Credentials;
import okhttp3.ResponseBody;

import org.renvaren.app.lib.scripture.landatro.response.AuthTokenResponse;
import org.renvaren.app.lib.scripture.landatro.response.BibleItem;
import org.renvaren.app.lib.scripture.landatro.response.BibleListResponse;
import org.renvaren.app.lib.scripture.landatro.response.BookListResponse;
import org.renvaren.app.lib.scripture.landatro.response.LanguageItem;
import org.renvaren.app.lib.scripture.landatro.response.LanguageListResponse;
import org.renvaren.app.lib.scripture.landatro.response.PassageResponse;

import retrofit2.Call;
import retrofit2.Response;

public class BibleService {
    private String clientId;
    private String clientSecret;
    private String developerId;
    private String appKey;
    /**
     * Starts as, and on errors falls back to, the immutable Collections.EMPTY_LIST, so callers
     * must not add to what getLanguages returns.
     */
    private List languages = Collections.EMPTY_LIST;
    /**
     * Replaced by the filtered bible list on success and by the immutable empty list on any other
     * outcome of loadBibles.
     */
    private List bibles = Collections.EMPTY_LIST;
    private List emptyList = Collections.EMPTY_LIST;
    private final Map cache = new HashMap<>();
    /**
     * Set by loadBible; null before the first load and after any failed one.
     */
    private BibleItem selectedBible;
    /**
     * Null until requestBooks gets a response body, and also null when that body has no data.
     */
    private List books;

    /**
     * Only the bible id and book code are set on the builder; no other fields are set here.
     */
    public PassageRequest buildPassageRequest(int bibleId, String bookCode) {
        PassageRequestBuilder spec = new PassageRequestBuilder();
        spec.setBibleId(bibleId);
        spec.setBookCode(bookCode);
        return spec.build();
    }

    /**
     * Returns the loader's result directly instead of through a ResultCallback, unlike the other
     * load methods.
     */
    public List getPassage(int bibleId, String bookCode) {
        PassageRequest spec = buildPassageRequest(bibleId, bookCode);
        return new PassageLoader().load(spec);
    }

    /**
     * On a 2xx response with a body the bible is stored and "OK" reported; any other status or a
     * transport failure clears selectedBible, so getSelectedBible never returns a bible from an
     * earlier load after a failed one.
     */
    public void loadBible(int bibleId, ResultCallback callback) {
        getApi().e(bibleId, authParams())
            .enqueue(new retrofit2.Callback<BibleItem>() {
                @Override
                public void onResponse(Call<BibleItem> call, Response<BibleItem> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        selectedBible = response.body();
                        callback.onResponseSuccess("OK");
                    } else {
                        selectedBible = null;
                        callback.onResponseError("Request Bible Error: " + response.code());
                    }
                }

                @Override
                public void onFailure(Call<BibleItem> call, Throwable throwable) {
                    selectedBible = null;
                    callback.onFailure(describeError(throwable));
                }
            });
    }

    public void loadBibles(String languageCodesCsv, boolean allAvailable, ResultCallback callback) {
        getApi().d(languageCodesCsv, allAvailable, authParams())
            .enqueue(new retrofit2.Callback<BibleListResponse>() {
                @Override
                public void onResponse(Call<BibleListResponse> call, Response<BibleListResponse> response) {
                    // Checked before isSuccessful because 204 is itself a 2xx code whose body
                    // Retrofit leaves null, so it would otherwise fall into the error branch; here
                    // it counts as success with "NO_CONTENT" and no bibles.
                    if (response.code() == 204) {
                        bibles = Collections.EMPTY_LIST;
                        callback.onResponseSuccess("NO_CONTENT");
                        return;
                    }
                    if (response.isSuccessful() && response.body() != null) {
                        List<BibleItem> list = response.body().getData();
                        if (list != null) {
                            // Bibles whose ids appear in BibleData.excludedIds are dropped before
                            // publishing.
                            bibles = filterExcludedBibles(list);
                            callback.onResponseSuccess("OK");
                        } else {
                            bibles = Collections.EMPTY_LIST;
                            callback.onResponseError("Request Bibles Error: Missing 'data' in response.");
                        }
                    } else {
                        bibles = Collections.EMPTY_LIST;
                        callback.onResponseError("Request Bibles Error: " + response.code());
                    }
                }

                @Override
                public void onFailure(Call<BibleListResponse> call, Throwable throwable) {
                    bibles = Collections.EMPTY_LIST;
                    callback.onFailure(describeError(throwable));
                }
            });
    }

    /**
     * Books are requested only after authenticateApp succeeds, using the stored app key as the
     * child app key; error and failure messages from the auth chain pass through to callback
     * unchanged.
     */
    public void requestBooksAuthenticated(int bibleId, String languageTag, String packageName, ResultCallback callback) {
        authenticateApp(getAppKey(), packageName, new ResultCallback() {
            @Override
            public void onResponseSuccess(String message) {
                requestBooks(bibleId, languageTag, callback);
            }

            @Override
            public void onResponseError(String message) {
                callback.onResponseError(message);
            }

            @Override
            public void onFailure(String message) {
                callback.onFailure(message);
            }
        });
    }

    public void authenticateApp(String childAppKey, String packageName, ResultCallback callback) {
        // Built before the token request and captured by the callback, so the same body is posted
        // once the token arrives.
        final Map<String, String> body = new HashMap<>();
        body.put("child_app_key", childAppKey);
        body.put("package_name", packageName);
        fetchAuthToken(new ResultCallback() {
            @Override
            public void onResponseSuccess(String token) {
                connectApp(body, token, callback);
            }

            @Override
            public void onResponseError(String message) {
                callback.onResponseError(message);
            }

            @Override
            public void onFailure(String message) {
                callback.onFailure(message);
            }
        });
    }

    public void loadLanguages(String countryCode, boolean bibleAvailableOnly, ResultCallback callback) {
        // Cleared first so getLanguages reports nothing while pages are still arriving; the fresh
        // ArrayList collects every page and must stay mutable for addAll and sort.
        languages = Collections.EMPTY_LIST;
        fetchLanguages(countryCode, bibleAvailableOnly, null, new ArrayList<>(), callback);
    }

    public void loadPassage(int bibleId, String passageId, int versionId, ResultCallback callback) {
        // Version ids above zero are appended to the passage id, otherwise INTRO is: "GEN" with 1
        // gives "GEN.1", and with 0 or less gives "GEN.INTRO".
        String passageRef = versionId > 0
                ? passageId + "." + versionId
                : passageId + ".INTRO";

        // Asks for HTML with headings and notes included; on success the content itself, not "OK",
        // is the message passed to onResponseSuccess.
        getApi()
            .g(bibleId, passageRef, "html", true, true, authParams())
            .enqueue(new retrofit2.Callback<PassageResponse>() {
                @Override
                public void onResponse(Call<PassageResponse> call, Response<PassageResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        String passageContent = response.body().getContent();
                        if (passageContent != null) {
                            // Turns each backslash-escaped double quote into a plain double quote
                            // before handing the HTML on.
                            passageContent = unescapeQuotes(passageContent);
                            callback.onResponseSuccess(passageContent);
                        } else {
                            callback.onResponseError("Request Passage Error: Missing 'content' in response.");
                        }
                    } else {
                        callback.onResponseError("Request Passage Error: " + response.code());
                    }
                }

                @Override
                public void onFailure(Call<PassageResponse> call, Throwable throwable) {
                    callback.onFailure(describeError(throwable));
                }
            });
    }

    /**
     * Fetches one page and recurses with the returned token until a page has none; all pages share
     * one list, so only the last page sorts and publishes it. An error on any page discards the
     * pages gathered so far.
     */
    private void fetchLanguages(String countryCode, boolean bibleAvailableOnly, String nextPageToken, List list, ResultCallback callback) {
                    BibleApi api = getApi();
                    List<String> fields = null;
                    String pageSize = null;
                    // With bibleAvailableOnly, page size "*" is sent and only the needed fields
                    // are requested, adding speaking_population only when a country is given
                    // because only then is the list sorted by it; without the flag both stay null
                    // and Retrofit omits them.
                    if (bibleAvailableOnly) {
                        pageSize = "*";
                        if (StringUtils.isNotEmpty(countryCode)) {
                            fields = Arrays.asList("id", "display_names", "speaking_population");
                        } else {
                            fields = Arrays.asList("id", "display_names");
                        }
                    }
                    // bibles_available is sent as true whatever bibleAvailableOnly is.
                    api.a(pageSize, fields, nextPageToken, countryCode, true, authParams())
            .enqueue(new retrofit2.Callback<LanguageListResponse>() {
                @Override
                public void onResponse(Call<LanguageListResponse> call, Response<LanguageListResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        LanguageListResponse body = response.body();
                        List<LanguageItem> data = body.getData();
                        if (data != null) {
                            list.addAll(data);
                            String nextTok = body.getNextPageToken();
                            if (StringUtils.isNotEmpty(nextTok)) {
                                fetchLanguages(countryCode, bibleAvailableOnly, nextTok, list, callback);
                            } else {
                                // With a country the list is ordered by speaking population,
                                // otherwise by localized name.
                                if (StringUtils.isNotEmpty(countryCode)) {
                                    sortByPopulation(list);
                                } else {
                                    sortByName(list);
                                }
                                languages = list;
                                callback.onResponseSuccess("OK");
                            }
                        } else {
                            languages = Collections.EMPTY_LIST;
                            callback.onResponseError("Request Languages Error: Missing 'data' in response.");
                        }
                    } else {
                        languages = Collections.EMPTY_LIST;
                        callback.onResponseError("Request Languages Error: " + response.code());
                    }
                }

                @Override
                public void onFailure(Call<LanguageListResponse> call, Throwable throwable) {
                    languages = Collections.EMPTY_LIST;
                    callback.onFailure(describeError(throwable));
                }
            });
    }

    /**
     * Posts the connect body for the configured developer id with bearer headers; any 2xx counts
     * as success and the response body is ignored, while error messages include the server's error
     * body text.
     */
    private void connectApp(Map body, String accessToken, ResultCallback callback) {
        getApi().b(getDeveloperId(), body, buildBearerHeaders(accessToken))
            .enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        callback.onResponseSuccess("OK");
                    } else {
                        callback.onResponseError(formatError("Connect App Error", response));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                    callback.onFailure(describeError(throwable));
                }
            });
    }

    private void fetchAuthToken(final ResultCallback callback) {
        // Missing credentials are reported through onResponseError without any network call, not
        // through onFailure.
        if (StringUtils.isEmpty(getClientId()) || StringUtils.isEmpty(getClientSecret())) {
            callback.onResponseError("Auth Token Error: Missing admin app key or client secret.");
            return;
        }

        // OkHttp builds the Basic header from client id and secret; the token request is
        // form-encoded with grant_type client_credentials.
        final String basicAuth = Credentials.basic(getClientId(), getClientSecret());
        getApi()
            .c(basicAuth, "client_credentials")
            .enqueue(new retrofit2.Callback<AuthTokenResponse>() {
                @Override
                public void onResponse(Call<AuthTokenResponse> call, Response<AuthTokenResponse> response) {
                    // A 2xx with an empty or missing access token is treated as an error, so
                    // connectApp never receives a blank token.
                    if (response.isSuccessful() && response.body() != null && StringUtils.isNotEmpty(response.body().getAccessToken())) {
                        callback.onResponseSuccess(response.body().getAccessToken());
                    } else {
                        callback.onResponseError(formatError("Auth Token Error", response));
                    }
                }

                @Override
                public void onFailure(Call<AuthTokenResponse> call, Throwable throwable) {
                    callback.onFailure(describeError(throwable));
                }
            });
    }

    private void requestBooks(int bibleId, String languageTag, ResultCallback callback) {
        // The language tag is sent as the canon query value.
        getApi().f(bibleId, languageTag, authParams())
            .enqueue(new retrofit2.Callback<BookListResponse>() {
                @Override
                public void onResponse(Call<BookListResponse> call, Response<BookListResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        BookListResponse body = response.body();
                        // Assigned before the null check, so a body without data leaves books null
                        // while an error is reported.
                        books = body.getData();
                        if (books != null) {
                            callback.onResponseSuccess("OK");
                        } else {
                            callback.onResponseError("Request Books Error: Missing 'data' in response.");
                        }
                    } else {
                        callback.onResponseError("Request Books Error: " + response.code());
                    }
                }

                @Override
                public void onFailure(Call<BookListResponse> call, Throwable throwable) {
                    callback.onFailure(describeError(throwable));
                }
            });
    }

    // ############################################ Private Helpers ########################################

    private BibleApi getApi() {
        return ApiClient.getApi();
    }

    /**
     * Returns a new mutable map holding only the x-yvp-app-key header, so callers may add further
     * headers.
     */
    private Map buildHeaders(String apiKey) {
        Map headers = new HashMap<>();
        headers.put("x-yvp-app-key", apiKey);
        return headers;
    }

    private Map authParams() {
        return buildHeaders(getAppKey());
    }

    /**
     * Unlike authParams, puts the client id rather than the app key in x-yvp-app-key, alongside
     * the bearer token.
     */
    private Map buildBearerHeaders(String accessToken) {
        Map headers = buildHeaders(getClientId());
        headers.put("Authorization", "Bearer " + accessToken);
        return headers;
    }

    /**
     * Orders by speaking population, largest first, then by id ascending with null ids last:
     * populations 900 (id "b"), 500, 900 (id "a") sort to a, b, then the 500 entry.
     */
    private static void sortByPopulation(List list) {
        Comparator<LanguageItem> byPopulation = Comparator
                .comparingLong(LanguageItem::getSpeakingPopulation)
                .reversed()
                .thenComparing(LanguageItem::getId, Comparator.nullsLast(String::compareTo));

        list.sort(byPopulation);
    }

    /**
     * Case-insensitive ascending order of each language's localized name.
     */
    private static void sortByName(List list) {
        list.sort(Comparator.comparing(
                LanguageItem::getLocalizedLanguageName,
                String.CASE_INSENSITIVE_ORDER));
    }

    /**
     * ResponseBody.string reads and closes the body, so it yields text only once; a null body or
     * read error gives an empty string.
     */
    private static String readBody(ResponseBody responseBody) {
        try {
            return responseBody != null ? responseBody.string() : "";
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Builds prefix, status and, when present, error body text: a 401 with an empty body gives
     * "Auth Token Error: 401".
     */
    private static String formatError(String prefix, Response response) {
        String message = prefix + ": " + response.code();
        String body = readBody(response.errorBody());
        if (StringUtils.isNotEmpty(body)) {
            message += ": " + body;
        }
        return message;
    }

    /**
     * An unknown host gets a fixed connection message; other errors use their message, or toString
     * when the message is null.
     */
    private static String describeError(Throwable throwable) {
        if (throwable instanceof UnknownHostException) {
            return "Unable to connect to server.";
        }
        if (throwable.getMessage() != null) {
            return throwable.getMessage();
        }
        return throwable.toString();
    }

    private static String unescapeQuotes(String text) {
        return (text != null && !text.isEmpty())
                ? text.replace("\\\"", "\"")
                : text;
    }

    /**
     * Returns the input list itself when nothing is excluded, otherwise a new list that keeps the
     * remaining bibles in their original order.
     */
    private static List filterExcludedBibles(List list) {
        if (BibleData.excludedIds.length == 0) {
            return list;
        }
        List filtered = new java.util.ArrayList<>();
        for (BibleItem item : (List<BibleItem>) list) {
            if (!isExcludedBible(item.getId())) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    /**
     * Linear scan of BibleData.excludedIds.
     */
    private static boolean isExcludedBible(int id) {
        for (int excludedId : BibleData.excludedIds) {
            if (excludedId == id) {
                return true;
            }
        }
        return false;
    }

    // ###################################################### Private Getters/Setters #######################


    private String getClientSecret() {
        return clientSecret;
    }

    private String getDeveloperId() {
        return developerId;
    }

    // ###################################################### Public Getters/Setters ######################

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setDeveloperId(String developerId) {
        this.developerId = developerId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Returns the immutable empty list until a language load completes and after any failed one.
     */
    public List getLanguages() {
        return languages;
    }

    public String getClientId() {
        return clientId;
    }

    public String getAppKey() {
        return appKey;
    }

    public BibleItem getSelectedBible() {
        return selectedBible;
    }

    public List getBibles() {
        return bibles;
    }

    public List getBooks() {
        return books;
    }
}
