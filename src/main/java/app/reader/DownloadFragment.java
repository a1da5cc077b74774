package app.reader;

import audio.download.AudioDownloadManager;
import audio.download.DownloadCallback;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.util.PermissionRequester;
import app.publication.Bible;
import app.publication.ParseContext;
import app.publication.Publication;
import app.publication.Reference;
import common.DownloadBatch;
import app.util.Downloadable;
import app.util.StringUtils;
import app.task.DownloadTask;
import app.download.DownloadItem;
import audio.download.DownloadManager;
import app.download.DownloadQueue;
import app.download.DownloadState;
import app.download.ItemType;

/**
 * Shows bibles, books and chapters for download in the content view. Commands from the content
 * arrive through onCommand, and the host activity is told of changes through
 * DownloadManagerListener.
 */
public class DownloadFragment extends ContentFragment {


	/**
	 * This interface allows the download fragment to notify the attached activity
	 * about changes to the download data.
	 */
	public static interface DownloadManagerListener {
		/**
		 * This notifies the parent activity about a change of the download progress.
		 */
		void onDownloadsChanged();
	}
	private DownloadManagerListener managerListener = null;


	/**
	 * Routes repository callbacks. Failures are posted for a dialog, cancellations rebuild the
	 * list, and starts and finishes update single rows.
	 */
	private class Listener implements DownloadCallback {
		@Override
		public void onTaskFailed(final DownloadTask task) {
			postFailure(task);
		}
		@Override
		public void onFailed(final Downloadable download) {
			postFailure(download);
		}
		@Override
		public void onFinished(final Downloadable download) {
			onDownloadUpdated(download);
		}
		@Override
		public void onTaskFinished(final DownloadTask task) {
			onDownloadUpdated(task);
		}
		@Override
		public void onStarted(final Downloadable download) {
			onDownloadStarted(download);
		}
		@Override
		public void onCancelled(final Downloadable download) {
			onDownloadReset(download);
		}
	}

	/**
	 * This stores the current query for selecting the chapters to show.
	 */
	private String query;
	private DownloadManager downloadManager;
	private DownloadQueue queue;
	private DownloadQueue pendingItems;
	/**
	 * The repository listener receives an event once the downloads complete or an error occurred.
	 */
	private DownloadCallback taskListener;
	/** True when the screen is made again from its saved state (a rotation): the kept filter is shown again. */
	private boolean restored;

	/**
	 * Matches by object identity of the publication and by chapter number. Every repository queue
	 * entry is cast to DownloadTask.
	 */
	private DownloadTask findTask(final DownloadItem item) {
		final DownloadBatch oldQueue = getRepository().getQueue();
		for (int i = 0; i < oldQueue.size(); i++) {
			final DownloadTask task = (DownloadTask) oldQueue.get(i);
			if (task.getPublication()==item.getPublication() && task.getChapter()==item.getChapter()) {
				return task;
			}
		}
		return null;
	}
	/**
	 * Returns true, if the book has scheduled tasks for downloading chapters.
	 * @param publication A book.
	 * @return True in case of a positive match.
	 */
	private boolean hasTaskForBook(final Publication publication) {
		final DownloadBatch oldQueue= getRepository().getQueue();
		for (int i= 0; i < oldQueue.size(); i++) {
			final DownloadTask task= (DownloadTask) oldQueue.get(i);
			if (task.getPublication()== publication) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns true, if the bible has scheduled tasks for downloading chapters.
	 * @param bible A bible.
	 * @return True in case of a positive match.
	 */
	private boolean hasTaskForLibrary(final Bible bible) {
		final DownloadBatch oldQueue= getRepository().getQueue();
		for (int i= 0; i< oldQueue.size(); i++) {
			final DownloadTask task= (DownloadTask) oldQueue.get(i);
			if (task.getBible()== bible) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Rebuilds the queue for the filter and marks items pending when the repository already holds
	 * a task for them. For collections the match is any task for the bible, for books any task for
	 * the book, and for chapters the exact chapter.
	 */
	private String applyMode(final String filter) {
		queue= downloadManager.createQueue(filter);
		switch (queue.getType()) {
		case BOOK_COLLECTION:
			for (final DownloadItem item : queue) {
				final Bible bible= item.getBible();
				if (hasTaskForLibrary(bible)) {
					item.setState(DownloadState.DOWNLOAD_PENDING);
				}
			}
			break;
		case BOOK:
			for (final DownloadItem item : queue) {
				final Publication book = item.getPublication();
				if (hasTaskForBook(book)) {
					item.setState(DownloadState.DOWNLOAD_PENDING);
				}
			}
			break;
		case CHAPTER:
			for (final DownloadItem item : queue) {
				final DownloadTask matchingTask = findTask(item);
				if (matchingTask!=null) {
					item.setState(DownloadState.DOWNLOAD_PENDING);
				}
			}
			break;
		default:
			break;
		}
		return downloadManager.getHtml();
	}
	/**
	 * Creates a download task from the item.
	 * @param item A download item.
	 * @return A matching download task.
	 */
	private DownloadTask createTaskFor(final DownloadItem item) {
		final Publication book= item.getPublication();
		// The chapter number is parsed from the item id.
		final int chapter= StringUtils.toInt(item.getId());
		final Bible bible = item.getBible();
		final ParseContext context = book.findSection(chapter);
		final DownloadTask task= new DownloadTask(bible, book, chapter, context);
		return task;
	}
	/**
	 * Collects download tasks for all chapters of the book that are not downloaded yet.
	 * @param bookItem The book item.
	 * @return The tasks.
	 */
	private DownloadBatch collectBookTasks(final DownloadItem bookItem) {
		final DownloadBatch tasks= new DownloadBatch();
		final Bible bible = bookItem.getBible();
		final Publication book = bookItem.getPublication();
		final ArrayList<DownloadItem> chapters= downloadManager.getChapters(bible, book);
		for (final DownloadItem chapterItem : chapters) {
			// Chapters that are already downloaded or pending get no new task.
			if (chapterItem.getState()== DownloadState.NOT_DOWNLOADED_YET) {
				final DownloadTask task= createTaskFor(chapterItem);
				tasks.add(task);
			}
		}
		return tasks;
	}
	private DownloadCallback createTaskListener() {
		return new Listener();
	}
	/**
	 * Deletes the file of the chapter. On success the item is reset to not downloaded,
	 * otherwise it is collected in the list of items that could not be deleted.
	 * @param item The item for processing.
	 * @param bible The bible.
	 * @param publication The matching book.
	 * @param parseContext The parser.
	 * @param deleteFiles True, if the view shall be updated for the reset item.
	 */
	private void enqueueItem(final DownloadItem item, final Bible bible, final Publication publication, final ParseContext parseContext, final boolean deleteFiles) {
		final Reference start= new Reference(bible.getId(), publication.getBookId(), parseContext.getChapter());
		final String migration= parseContext.getFileName();
		// Items whose file could not be deleted are collected in pendingItems for the summary
		// message in deleteSelected. pendingItems must therefore exist before this runs.
		if (getRepository().deleteFile(migration, start)) {
			item.setState(DownloadState.NOT_DOWNLOADED_YET);
			// Book deletion passes false, so the book row is updated once by removeItem instead of
			// once per chapter.
			if (deleteFiles) {
				runScript(downloadManager.resetItem(item));
			}
		} else {
			pendingItems.add(item);
		}
	}
	/**
	 * Deletes the chapters of the book.
	 * @param item Book to delete chapters.
	 */
	private void deleteBook(final DownloadItem item) {
		// The book is looked up in the bible of the current queue, so book deletion relies on the
		// list being filtered to one bible.
		final Bible bible = queue.getBible();
		final Publication publication = bible.findBook(item.getId());
		final ArrayList<DownloadItem> chapters = downloadManager.getChapters(bible, publication);
		for (final DownloadItem chapter : chapters) {
			deleteChapter(chapter, false);
		}
		removeItem(item);
	}
	/**
	 * Deletes the file of the chapter, if it is downloaded.
	 * @param item The chapter item.
	 * @param deleteFiles True, if the view shall be updated for the item.
	 */
	private void deleteChapter(final DownloadItem item, final boolean deleteFiles) {
		final DownloadState state = item.getState();
		if (state==DownloadState.DOWNLOADED) {
			final int chapterNo = StringUtils.toInt(item.getId());
			final Bible bible = queue.getBible();
			final Publication publication = item.getPublication();
			final ParseContext context = publication.findSection(chapterNo);
			enqueueItem(item, bible, publication, context, deleteFiles);
		}
	}
	/**
	 * Shows the list without a filter.
	 */
	private void loadChapters() {
		setFilter(null);
	}
	/**
	 * Schedules all selected items that are not downloaded yet for downloading.
	 */
	private void startDownloads() {
		final ArrayList<DownloadItem> items = queue.getSelected();
		final List<Integer> runningIndexes= new ArrayList<Integer>();
		final DownloadBatch localQueue= new DownloadBatch();
		for (final DownloadItem item : items) {
			final DownloadState state = item.getState();
			if (state==DownloadState.NOT_DOWNLOADED_YET) {
				switch (item.getType()) {
				case BOOK:
					localQueue.addAll(collectBookTasks(item));
					break;
				case CHAPTER:
					localQueue.add(createTaskFor(item));
					break;
				default:
					break;
				}
				// Every selected item not yet downloaded is marked pending, whatever its type,
				// though only books and chapters produce tasks.
				item.setState(DownloadState.DOWNLOAD_PENDING);
				final int index = queue.indexOf(item);
				runningIndexes.add(index);
			}
		}
		// All pending rows go to the content in one call, and the view is updated before the tasks
		// are handed to the repository.
		runScript(downloadManager.markPending(runningIndexes));
		queue.refresh();
		notifyListener();
		final AudioDownloadManager bkm= getRepository();
		bkm.enqueueAll(localQueue, taskListener);
	}
	public void deleteSelected() {
		// The selection is taken before loadQueue refreshes the queue and the content.
		// pendingItems is reset so the message counts only this run.
		final ArrayList<DownloadItem> items = queue.getSelected();
		pendingItems= new DownloadQueue(ItemType.CHAPTER);
		loadQueue();
		notifyListener();
		for (final DownloadItem item : items) {
			switch (item.getType()) {
			case BOOK:
				deleteBook(item);
				break;
			case CHAPTER:
				deleteChapter(item, true);
				break;
			default:
				break;
			}
		}
		if (pendingItems.isEmpty()==false) {
			final String title= localize("Download_Delete_Failed");
			if (pendingItems.size()==1) {
				showNotification(title, localize("Download_Failed_To_Delete_File"));
			} else {
				showNotification(title, formatLocalized("Download_Failed_To_Delete_Files", pendingItems.size()));
			}
		}
	}

	public void loadQueue() {
		runScript(downloadManager.refreshAll());
		queue.refresh();
	}
	@Override
	protected void loadContent() {
		getDocumentTools().initialize();

		final AudioDownloadManager bkm = getRepository();
		bkm.restoreFromDatabase();

		getWebView().clear();
		final String kept = restored ? getSettingsStore().getFilter(71) : null;

		downloadManager = new DownloadManager(getBookSource());

		// Shows the top-level list with no filter.
		loadChapters();
		if (kept != null) {
			setFilter(kept);
		}
	}
	private void removeItem(final DownloadItem item) {
		final DownloadQueue queue = getQueue();
		final int index = queue.indexOf(item);
		// Rows no longer in the queue (index -1) are not redrawn.
		if (index >= 0) {
			runScript(downloadManager.updateItem(item, index));
		}
	}
	private void onDownloadStarted(final Downloadable download) {
		if (downloadManager != null) {
			final DownloadItem item = downloadManager.findItem(download);
			if (item != null) {
				item.setState(DownloadState.DOWNLOADING);
				final int index = getQueue().indexOf(item);
				final int length = download.getSize();
				item.setSize(length);
				runScript(downloadManager.updateProgress(item, index));
			}
		}
	}
	private void onDownloadReset(final Downloadable download) {
		if (downloadManager != null) {
			final DownloadItem item = downloadManager.findItem(download);
			if (item != null) {
				item.setState(DownloadState.NOT_DOWNLOADED_YET);
			}
			// The whole list is rebuilt, and the listener is notified even when no matching item
			// is found.
			applyFilter();
			notifyListener();
		}
	}
	private void onDownloadUpdated(final Downloadable download) {
		if (downloadManager != null) {
			final DownloadItem item = downloadManager.findItem(download);
			if (item != null) {
				final DownloadQueue queue = getQueue();
				final int index = queue.indexOf(item);
				runScript(downloadManager.updateItem(item, index));
			}
		}
		notifyListener();
	}
	/**
	 * Filters the chapters based on the current selection.
	 */
	private void applyFilter() {
		if (isContentReady()) {
			final String filterDescription = applyMode(query);
			// An empty result leaves the current content unchanged.
			if (StringUtils.isNotEmpty(filterDescription)) {
				getWebView().loadHtml(filterDescription);
			}
		}
	}
	/**
	 * Accepted filters are null for the top level, a bible id, or "bibleId|bookId". The filter is
	 * stored under 71, the same number getFragmentId() returns.
	 */
	public void setFilter(final String pattern) {
		query= pattern;
		getSettingsStore().putFilter(71, pattern);
		applyFilter();
	}
	/**
	 * Initiates the downloading of the selected chapters.
	 */
	public void requestPermissionAndStart() {
		final Activity activity= getActivity();
		final PermissionRequester processor= getPermissionRequester();
		processor.request(activity, new PermissionRequester.PermissionCallback() {
			@Override
			public void onResult(final boolean granted) {
				if (granted) {
					startDownloads();
				} else {
					final String title= localize("Download_Title");
					final String text= localize("Download_Check_Internet_Connection");
					showNotification(title, text);
				}
			}});
	}
	public DownloadQueue getQueue() {
		return queue;
	}
	@Override
	public int getFragmentId() {
		return 71;
	}

	private AudioDownloadManager getRepository() {
		return getDocumentTools().getAudioDownloadManager();
	}

	/** The page of the downloads is there to be filled. */
	private boolean isContentReady() {
		return getWebView() != null;
	}

	private PermissionRequester getPermissionRequester() {
		return new PermissionRequester();
	}

	private void notifyListener() {
		managerListener.onDownloadsChanged();
	}
	private void toggleCheckbox(final String command) {
		final int index = StringUtils.toInt(command.substring(command.indexOf('-') + 1));
		final DownloadItem item = queue.get(index);
		if (item != null && item.isCheckable()) {
			item.toggleChecked();
			// Tells the content whether any selection remains.
			final boolean empty = !queue.hasSelection();
			runScript(downloadManager.setChecked(index, item.isChecked(), empty));
		}
	}
	private void onItemSelected(final String command) {
		final int index = StringUtils.toInt(command.substring(command.indexOf('-') + 1));
		final ArrayList<DownloadItem> queue = getQueue();
		final DownloadItem item = queue.get(index);
		final ItemType itemType = item.getType();
		// Only collections and books drill down; chapter rows ignore the selection.
		switch (itemType) {
		case BOOK_COLLECTION:
			final String bibleId= item.getId();
			setFilter(bibleId);
			break;
		case BOOK:
			final Bible bible = item.getBible();
			final String bookId = item.getId();
			final String filter = bible.getId() + "|" + bookId;
			setFilter(filter);
			break;
		default:
			break;
		}
	}
	public void exitSelection() {
		runScript(downloadManager.clearSelection());
		queue.clearSelection();
	}
	private void selectAll() {
		// Works as a toggle: with a selection it clears it, otherwise it reloads the queue.
		if (queue.hasSelection()) {
			exitSelection();
		} else {
			loadQueue();
		}
	}
	@Override
	protected void handleAction(final String line) {
		// Commands are unescaped, then matched by prefix. The listener is notified after every
		// command, including unrecognised ones.
		final String command = StringUtils.unescape(line);
		if (command.startsWith("SELECT-ALL")) {
			selectAll();
		} else if (command.startsWith("CHECKBOX")) {
			toggleCheckbox(command);
		} else if (command.startsWith("ITEM-") || command.startsWith("ICON-") || command.startsWith("INFO-")) {
			onItemSelected(command);
		}
		notifyListener();
	}

	@Override
	public void onAttach(final Context activity) {
		super.onAttach(activity);
		// The host activity must implement DownloadManagerListener. A context that is not an
		// Activity leaves managerListener null.
		if (activity instanceof Activity) {
			final Activity activity0 = (Activity) activity;
			try {
				this.managerListener = (DownloadManagerListener) activity0;
			} catch (final ClassCastException e) {
				throw new ClassCastException(activity0 + " must implement OnDownloadManagerListener");
			}
		}
	}

	@Override
	protected Rect getPadding() {
		return new Rect(1, 3, 1, 3);
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		restored = bundle != null;
		// The same listener is registered with the repository here and passed to every download
		// call.
		taskListener = createTaskListener();
		final AudioDownloadManager bkm= getRepository();
		bkm.setListener(taskListener);
	}
	/**
	 * Returns a new instance of this fragment.
	 */
	public static DownloadFragment newInstance() {
		final DownloadFragment fragment = new DownloadFragment();
		return fragment;
	}
	/**
	 * Posts a runnable to present an error message about the download.
	 * @param download This is the download that caused the failure.
	 */
	private void postFailure(final Downloadable download) {
		// The dialog is shown later from the fragment's handler rather than inside the callback.
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				showFailure(download);
			}});
	}
	/**
	 * Shows a dialog to notify the user about a download failure.
	 */
	private void showFailure(final Downloadable download) {
		// Both onFailed and onTaskFailed arrive here, and the download is expected to be a
		// DownloadTask.
		final DownloadTask task= (DownloadTask) download;

		String text = localize("Download_Failure_Message");
		text = text.replaceAll("%book", task.getPublication().getBookName());
		text = text.replaceAll("%chapter", Integer.toString(task.getChapter()));
		final StringBuilder sb = new StringBuilder();
		sb.append(text);
		sb.append("\n\n");
		final String title= localize("Download_Title");
		sb.append(localize("Download_Check_Internet_Connection"));
		showNotification(title, sb.toString());
		applyFilter();
		notifyListener();
	}
}
