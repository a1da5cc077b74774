/*
 * Drives the share-media flow: startDownload checks the chapter's audio, codec support and
 * permissions, opens a progress dialog and asks the host for the audio file through
 * AudioFileCallback. A missing file leads to checkPermissionAndDownload, which confirms or
 * directly enqueues a DownloadTask whose completion reenters through retryDownload. saveAudio
 * converts the audio into a temporary output.m4a, and saveVideo joins it with a saved image into
 * an mp4 that is published and reported through DownloadHost.onFileSaved. pendingRequest carries
 * the request id into the download callbacks, and currentTask lets them ignore events from earlier
 * tasks.
 */
package app.reader;

import app.net.CodecSupport;
import app.util.Downloadable;
import app.util.FileUtil;
import app.util.FileUtils;
import app.audiobook.ui.DialogListener;
import app.audiobook.ui.DialogListenerDefaults;
import app.audiobook.ui.ProgressDialogSpec;
import app.model2.DialogAction;
import app.model2.ImageFiles;
import app.model2.ProgressStyle;
import app.ui.MediaController;
import app.ui.PermissionHelper;
import app.task.DownloadTask;
import app.publication.Bible;
import app.publication.Chapter;
import app.publication.ParseContext;
import app.publication.Publication;
import app.publication.Reference;
import audio.download.AudioDownloadListener;
import app.main.ReaderApp;
import audio.download.AudioDownloadManager;

import android.net.Uri;

import java.io.File;
import java.util.EnumSet;

/**
 * Handles audio and video downloads for {@link BaseEditorFragment}.
 */
public class MediaDownloader {
    // Owning fragment, gives access to fragment services like permissions and network checks.
    final BaseEditorFragment host;
    /**
     * Latest task enqueued by startAudioDownload; listener events act only when they carry this
     * same instance, except stop and cancel, which always close the dialog.
     */
    private DownloadTask currentTask;
    /**
     * Request id stored by startDownload so retryDownload can reuse it after the asynchronous
     * download.
     */
    private int pendingRequest;
    final DownloadHost downloadHost;

    /**
     * Provides callbacks and data from the hosting screen.
     */
    public interface DownloadHost {
        void runAction(int requestId);
        Reference getReference();
        String getTitle(int requestId);
        void showProgress(app.audiobook.ui.ProgressDialogSpec spec);
        void onMediaCreated(android.net.Uri uri, String path, String contentType,
                         int requestId);
        void hideProgress(app.audiobook.ui.ProgressDialogSpec spec);
        boolean saveImage(String path);
        boolean isAvailable(int requestId);
        void showMessage(String message);
        Bible getBible();
        void onFileSaved(String location);
        Chapter getChapter();
        void closeDialog();
        Publication getPublication();
        String getString(String key);

        /** The audio download failed (stringId: the error the task ended with). */
        default void onDownloadFailed(int stringId) {
            showMessage(getString("Audio_Download_Failed"));
        }

        /** The video made of the picture (imagePath) and the audio is saved at path. */
        default void onFileSaved(android.net.Uri uri, String path, String imagePath,
                         int requestId) {
            onMediaCreated(uri, path, "video/mp4", requestId);
        }
    }

    private AudioDownloadManager getAudioDownloadManager() {
        // Resolved through the application object, so the host must be attached; requireContext
        // throws otherwise.
        return ((ReaderApp) host.requireContext().getApplicationContext()).getContentManager().getAudioDownloadManager();
    }

    /**
     * Create a new {@code MediaDownloader} tied to the specified host through
     * a {@link DownloadHost}.
     *
     * @param host        fragment used to access services
     * @param downloadHost callback bridge to the hosting screen
     */
    public MediaDownloader(BaseEditorFragment host, DownloadHost downloadHost) {
        this.host = host;
        this.downloadHost = downloadHost;
    }

    /**
     * Receives a request id, or a callback's mediaType, which getTitle turns into the title; the
     * dialog is indeterminate and offers only Cancel.
     */
    void showProgressDialog(int stringId) {
        String title = downloadHost.getTitle(stringId);
        String message = downloadHost.getString("Video_Creating_Video");
        ProgressDialogSpec spec = new ProgressDialogSpec(title, message);
        spec.setProgressStyle(ProgressStyle.INDETERMINATE);
        spec.setActions(EnumSet.of(DialogAction.CANCEL));
        spec.setListener(new DialogListener() {
            @Override
            public void onProgressChanged(app.audiobook.ui.ProgressDialog dialog, int which, boolean fromUser) {
                DialogListenerDefaults.onProgressChanged(this, dialog, which, fromUser);
            }
            @Override
            public void onButtonClick(app.audiobook.ui.ProgressDialog dialog, DialogAction action) {
                if (action == DialogAction.CANCEL) {
                    // Cancel closes the dialog and cancels every download in the manager, not just
                    // the current task.
                    onDownloadCancelled();
                }
            }
        });
        downloadHost.showProgress(spec);
    }

    private void onDownloadCancelled() {
        downloadHost.closeDialog();
        AudioDownloadManager audioDownloadManager = getAudioDownloadManager();
        // With no manager available only the dialog is closed.
        if (audioDownloadManager != null) {
            audioDownloadManager.cancelAllDownloads();
        }
    }

    void checkPermissionAndDownload() {
        // A detached fragment has no context; returning early keeps requireContext below from
        // throwing.
        if (host.getContext() == null) {
            return;
        }
        if (MediaController.isNetworkAvailable(host.requireContext())) {
            // Without the host's consent to download silently, a Yes/No dialog asks first, and Yes
            // leads to the same startAudioDownload.
            if (host.canDownloadWithoutAsking()) {
                startAudioDownload();
            } else {
                confirmAudioDownload();
            }
        } else {
            downloadHost.showMessage(downloadHost.getString("Audio_Download_Connect"));
        }
    }

    private void startAudioDownload() {
        Chapter current = downloadHost.getChapter();
        // When no audio is found for the publication and chapter, nothing is enqueued and no
        // dialog is shown.
        ParseContext parseContext = host.findAudio(downloadHost.getPublication(), current);
        if (parseContext != null) {
            currentTask = new DownloadTask(downloadHost.getBible(), downloadHost.getPublication(),
                    parseContext.getFileName(), parseContext);
            AudioDownloadListener downloadCallback = new AudioDownloadListener() {
                @Override
                public void onStopped(Downloadable task) {
                    downloadHost.closeDialog();
                }

                @Override
                public void onFailed(Downloadable task) {
                    // Failures from an older task are ignored; only the current task reports its
                    // error id.
                    if (task == currentTask) {
                        downloadHost.onDownloadFailed(task.getErrorId());
                    }
                }

                @Override
                public void onAlreadyDownloaded(DownloadTask task) {
                    if (task == currentTask) {
                        // A file already present is handled like a finished download: both go on
                        // to retryDownload.
                        retryDownload(task);
                    }
                }

                @Override
                public void onCompleted(Downloadable task) {
                    if (task == currentTask) {
                        retryDownload((DownloadTask) task);
                    }
                }

                @Override
                public void onLocationFailed(DownloadTask task) {
                    if (task == currentTask) {
                        downloadHost.showMessage(downloadHost.getString("Audio_Fail_DBT_Location"));
                    }
                }

                @Override
                public void onCancelled(Downloadable task) {
                    downloadHost.closeDialog();
                }
            };

            // The manager supplies the progress dialog for this task, and it is shown before the
            // task is enqueued.
            ProgressDialogSpec spec = getAudioDownloadManager().createNotification(currentTask);
            downloadHost.showProgress(spec);
            getAudioDownloadManager().enqueueDownload(currentTask, downloadCallback);
        }
    }

    private void retryDownload(DownloadTask task) {
        // Uses pendingRequest because the listener only knows the task; the chapter's audio
        // context is fetched again from the host.
        showProgressDialog(pendingRequest);
        saveAudio(downloadHost.getChapter().getAudio(), task.getAudioFile().getPath(), pendingRequest);
    }

    void saveAudio(ParseContext parseContext, String audioSource, int requestId) {
        // Fixed name in the temp dir: every run targets the same intermediate audio file.
        final String outputPath = FileUtil.joinPath(host.getTempDir(), "output.m4a");
        transfer.DownloadResultListener callback = new transfer.DownloadResultListener() {
            @Override
            public void onProgress(String url, int error) {
            }

            @Override
            public void onSuccess(String mediaPath) {
                // Success moves on to the video step with the intermediate audio; failure only
                // closes the dialog and progress calls are ignored.
                saveVideo(outputPath, requestId);
            }

            @Override
            public void onFailure(String url) {
                downloadHost.closeDialog();
            }
        };

        // A content URI is first copied into the prepared temp folder and the copy's path replaces
        // audioSource; a plain file path such as "/sdcard/a.mp3" passes through unchanged.
        if (audioSource.startsWith("content://")) {
            Uri convertedUri = Uri.parse(audioSource);
            host.getFileManager().prepareTempFolder();
            audioSource = host.getFileManager().copyToTempFile(convertedUri);
        }
        getAudioDownloadManager().downloadAudio(downloadHost.getReference(), parseContext, audioSource, outputPath, callback, false);
    }

    /**
     * Entry point for starting an audio or video download.
     *
     * @param requestId the request code used for the download
     */
    public void startDownload(final int requestId) {
        // Stored before any check so later download callbacks report under this request.
        pendingRequest = requestId;
        Chapter current = downloadHost.getChapter();
        // A missing chapter or a chapter without audio leaves proceed false, and the method then
        // does nothing.
        final ParseContext parseContext = current != null ? current.getAudio() : null;
        boolean proceed = parseContext != null;

        if (proceed) {
            // WebM media also needs device codec support; without it a not-supported message is
            // shown and the flow stops.
            if (parseContext.getMedia().getType() == ImageFiles.MEDIA_WEBM) {
                proceed = CodecSupport.isWebmSupported();
                if (!proceed) {
                    downloadHost.showMessage(downloadHost.getString("Message_Feature_Not_Supported_On_Device"));
                }
            }
        }

        if (proceed) {
            // permission request codes for video and audio sharing
            int reqCode = requestId == 2 ? 206 : 209;
            PermissionHelper permissionHelper = host.getPermissionHelper();

            // The assignment in the condition stores the basic permission result; storage
            // permission is checked as well only when the host reports the request as available.
            // For example, requestId 2 checks with code 206 and any other id with 209.
            if (proceed = permissionHelper.checkPermission(reqCode)) {
                if (downloadHost.isAvailable(requestId)) {
                    proceed = permissionHelper.checkStoragePermission(reqCode);
                }
            }
        }

        if (proceed) {
            // The dialog is open before the file request; AudioFileCallback closes it on error or
            // when a download is needed.
            showProgressDialog(requestId);
            openMediaChooser(parseContext, requestId);
        }
    }

    private void openMediaChooser(ParseContext parseContext, int requestId) {
        // The callback carries the parse context and request id, so its onFileReady can call
        // saveAudio with them directly.
        AudioFileCallback callback = new AudioFileCallback(this, parseContext, requestId);
        host.requestAudioFile(parseContext, callback);
    }

    private void saveVideo(final String audioPath, int requestId) {
        final String imagePath = FileUtil.joinPath(host.getTempDir(), "image.jpg");
        // If saveImage returns false, the method stops here without starting the video step.
        if (downloadHost.saveImage(imagePath)) {
            final Reference reference = downloadHost.getReference();
            final String videoPath = host.getExportPath(reference, "mp4");
            // The export path's parent folder is created before downloadVideo writes the mp4
            // there.
            FileUtils.createDirectory(FileUtils.getParentPath(videoPath));
            transfer.DownloadResultListener videoCallback = new transfer.DownloadResultListener() {
                @Override
                public void onProgress(String url, int error) {
                }

                @Override
                public void onSuccess(String url) {
                    downloadHost.closeDialog();
                    Uri uri = null;

                    // Under scoped storage the mp4 is copied into the download dir's subfolder
                    // named by the app, and the exported file is deleted; otherwise the file stays
                    // in place, is media-scanned, and gets its URI from the file manager.
                    if (MediaController.usesScopedStorage()) {
                        final String vidUrl = host.getExportName(reference) + ".mp4";
                        final String subDir = host.getLibrary().getAppName();
                        File downLoc = host.getFileManager().getDownloadDir(vidUrl);
                        String locDir = FileUtil.joinPath(downLoc, subDir);
                        uri = host.getFileManager().saveToDownloads(videoPath, locDir, vidUrl);
                        FileUtils.deleteFile(videoPath);
                    } else {
                        FileUtil.scanFile(host.getAppContext(), videoPath);
                        File file = new File(videoPath);
                        uri = host.getFileManager().getUriForFile(file);
                    }
                    // Reports through the four-argument overload, whose default forwards to
                    // onMediaCreated as video/mp4.
                    downloadHost.onFileSaved(uri, videoPath, imagePath, requestId);
                }

                @Override
                public void onFailure(String url) {
                    downloadHost.closeDialog();
                }
            };
            getAudioDownloadManager().downloadVideo(imagePath, audioPath, videoPath, videoCallback);
        }
    }

    /**
     * Yes/No dialog built from localized keys; Yes starts the download, and any other button only
     * closes the dialog.
     */
    private void confirmAudioDownload() {
        String title = downloadHost.getString("Audio_Download_Title");
        String message = downloadHost.getString("Audio_Download_Confirm");

        DialogListener listener = new DialogListener() {
            @Override
            public void onProgressChanged(app.audiobook.ui.ProgressDialog dialog, int which, boolean fromUser) {
                DialogListenerDefaults.onProgressChanged(this, dialog, which, fromUser);
            }

            @Override
            public void onButtonClick(app.audiobook.ui.ProgressDialog dialog, DialogAction action) {
                if (action == DialogAction.YES) {
                    startAudioDownload();
                } else {
                    downloadHost.closeDialog();
                }
            }
        };

        ProgressDialogSpec spec = new ProgressDialogSpec(title, message);
        spec.setYesNo();
        spec.setListener(listener);
        downloadHost.showProgress(spec);
    }

}
