/*
 * Shows HTML text, parsed with Html.fromHtml, as the message of an alert dialog whose only button
 * just closes it.
 */
package app.audio;

import android.app.Activity;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

import app.popup.FootnotePopup;

/**
 * Shows a footnote or cross reference text in a small dialog.
 */
public class PopupHelper {
    public static void show(Activity activity, String text, FootnotePopup.Kind kind) {
        new AlertDialog.Builder(activity).setMessage(Html.fromHtml(text)).setPositiveButton(android.R.string.ok, null).show();
    }
}
