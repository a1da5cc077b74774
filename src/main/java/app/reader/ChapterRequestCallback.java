/*
 * Handles the result of a platform chapter request for one chapter key on a BookPageFragment.
 * Failures and errors both pass their message to onChapterReady; success refreshes the page only
 * if that key is still the pending one.
 */
package app.reader;

import android.app.Activity;
import android.util.Log;

import landatro.ResultCallback;

class ChapterRequestCallback implements ResultCallback {
    final BookPageFragment fragment;
    final String chapterKey;

    ChapterRequestCallback(BookPageFragment fragment, String chapterKey) {
        this.fragment = fragment;
        this.chapterKey = chapterKey;
    }

    @Override
    public void onFailure(String msg) {
        Log.e("AB-Platform", "Platform chapter request failure: " + chapterKey + ", message=" + msg);
        BookPageFragment.onChapterReady(fragment, chapterKey, msg);
    }

    @Override
    public void onResponseError(String msg) {
        Log.e("AB-Platform", "Platform chapter request error: " + chapterKey + ", error=" + msg);
        BookPageFragment.onChapterReady(fragment, chapterKey, msg);
    }

    @Override
    public void onResponseSuccess(String msg) {
        Log.i("AB-Platform", "Platform chapter request success: " + chapterKey);
        // Update UI on the main thread
        Activity activity = fragment.getActivity();
        // With no activity the fragment isn't attached, and nothing is refreshed.
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // A response for a key that is no longer pending, such as one the reader has moved
                // past, is ignored.
                if (chapterKey.equals(BookPageFragment.getPendingChapterKey(fragment))) {
                    BookPageFragment.setPendingChapterKey(fragment, null);
                    BookPageFragment.setLoadedChapterKey(fragment, null);
                    BookPageFragment.refreshPageOf(fragment);
                }
            });
        }
    }
}
