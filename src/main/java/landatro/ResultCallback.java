/*
 * Reports BibleService results: success payload, response error, or transport failure.
 */
package landatro;

public interface ResultCallback {
    void onResponseSuccess(String message);
    void onResponseError(String message);
    void onFailure(String message);
}
