/*
 * Builds ACTION_SEND intents and opens them in a share chooser on the given activity. Text goes as
 * EXTRA_TEXT. Files are first written to a share folder in the cache, turned into content URIs by
 * FileProvider and sent as EXTRA_STREAM with read access granted. A non-empty e-mail address goes
 * with every share. The stored subject goes with text and file shares, while images and videos
 * take the subject passed in. Write and launch failures are logged and not thrown.
 */
package app.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.builder.AppContext;
import app.util.StringUtils;

/**
 * Hands text, pictures, videos and the app itself to another app through Android's share
 * chooser. Files written for sharing go to the "share" folder of the cache and are offered
 * through the app's file provider (authority: package name + ".file.provider").
 */
public class ShareDialog {
    private final Activity activity;
    private final AppContext context;
    private String email;
    /**
     * Subject of text and file shares. shareImage and shareVideo take their own.
     */
    private String subject;

    public ShareDialog(Activity activity, AppContext context) {
        this.activity = activity;
        this.context = context;
    }

    /** The address an e-mail app puts the shared text to. */
    public void setEmail(String email) {
        this.email = email;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void share(String title, String text) {
        shareText(title, text);
    }

    public void shareText(String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Adds the stored subject and e-mail only when they are non-empty.
        addExtras(intent);
        startChooser(intent, title);
    }

    /** Shares the text as a file of that name (e.g. an export of annotations). */
    public void shareTextAsFile(String title, String text, String fileName) {
        try {
            File file = new File(getShareFolder(), fileName);
            // The same file name is reused, so an earlier export of that name is overwritten.
            OutputStream out = new FileOutputStream(file);
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.close();
            shareFile(title, file, "text/plain");
        } catch (IOException e) {
            Log.e("AB-Share", "Failed to write " + fileName + ": " + e.getMessage());
        }
    }

    public void shareImage(String title, Uri uri, String subject) {
        shareStream(title, uri, "image/jpeg", subject);
    }

    public void shareVideo(String title, Uri uri, String subject) {
        shareStream(title, uri, "video/mp4", subject);
    }

    /** Shares the app's store page. */
    public void shareAppLink() {
        String name = context.getAppName();
        // The store link is built from the package name, so it points at this installed app.
        shareText(name, name + "\nhttps://play.google.com/store/apps/details?id=" + activity.getPackageName());
    }

    /** Shares the download link the app definition gives ("share-download-app-link-url"). */
    public void shareDownloadLink() {
        String name = context.getAppName();
        String url = context.getAppDefinition().getConfig().getString("share-download-app-link-url");
        // Nothing is shared when the setting is missing or empty.
        if (StringUtils.isNotEmpty(url)) {
            shareText(name, name + "\n" + url);
        }
    }

    /** Shares the app's installation file, so it can be installed on another device. */
    public void shareApkFile() {
        try {
            String name = context.getAppName();
            // Spaces in the app name become underscores, e.g. "My Bible" gives "My_Bible.apk". An
            // empty name gives "app.apk".
            File apk = new File(getShareFolder(), (StringUtils.isNotEmpty(name) ? name : "app").replace(' ', '_') + ".apk");
            // Copies the installed package file from its source path into the share folder in 8 KB
            // blocks.
            InputStream in = new FileInputStream(activity.getApplicationInfo().sourceDir);
            OutputStream out = new FileOutputStream(apk);
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream, and the > 0 test stops the loop there.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            out.close();
            shareFile(name, apk, "application/vnd.android.package-archive");
        } catch (IOException e) {
            Log.e("AB-Share", "Failed to copy the app file: " + e.getMessage());
        }
    }

    private File getShareFolder() {
        File folder = new File(activity.getCacheDir(), "share");
        // mkdirs runs on every use, so the folder exists even after the cache was cleared. Its
        // result is not checked.
        folder.mkdirs();
        return folder;
    }

    private void shareFile(String title, File file, String mimeType) {
        // The authority must match the provider the app declares, or getUriForFile throws.
        String authority = context.buildFileProviderAuthority(activity.getPackageName());
        Uri uri = FileProvider.getUriForFile(activity, authority, file);
        shareStream(title, uri, mimeType, subject);
    }

    private void shareStream(String title, Uri uri, String mimeType, String streamSubject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Grants the receiving app read access to the content URI. Without it, that app cannot
        // open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (StringUtils.isNotEmpty(streamSubject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, streamSubject);
        }
        if (StringUtils.isNotEmpty(email)) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
        }
        startChooser(intent, title);
    }

    private void addExtras(Intent intent) {
        if (StringUtils.isNotEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (StringUtils.isNotEmpty(email)) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
        }
    }

    private void startChooser(Intent intent, String title) {
        try {
            // The chooser lets the user pick the target app each time. When no app can receive the
            // intent, the error is only logged.
            activity.startActivity(Intent.createChooser(intent, title));
        } catch (ActivityNotFoundException e) {
            Log.e("AB-Share", "No app to share with: " + e.getMessage());
        }
    }
}
