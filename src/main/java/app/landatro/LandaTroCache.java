/*
 * Downloads Bibles and chapter text through a BibleService, keeps them on disk under the storage
 * root's "landatro" folder, and loads them into the shared ScriptureReader. A Bible download goes
 * requestBible, then loadBible, then requestBooks, then buildBibleBooks. The resulting collection
 * is serialized to book-collection.xml in a folder named by the numeric id, and loadCachedBibles
 * parses those folders back into the store. A chapter request first tries that chapter's file on
 * disk; otherwise it loads the passage, saves the returned lines and imports them into the
 * chapter. fetchChapter groups callers by chapterKey in the synchronized pendingKeys set and
 * listeners map, so one request serves every callback for a key.
 */
package app.landatro;

import android.util.Log;

import app.booklist.ChapterSerializer;

import app.util.FileUtil;
import common.KeyCipher;

import app.builder.CollectionFileIo;

import importer.ChapterImporter;

import parser.CollectionParser;

import app.publication.Bible;
import app.publication.Chapter;
import app.publication.Publication;
import app.publication.ScriptureReader;

import app.ui.MediaController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.util.FileUtils;
import app.util.StringUtils;

import org.renvaren.app.lib.scripture.landatro.response.BibleItem;
import org.renvaren.app.lib.scripture.landatro.response.BookItem;
import org.renvaren.app.lib.scripture.landatro.response.ChapterItem;

import landatro.BibleData;
import landatro.BibleService;
import landatro.ResultCallback;

public class LandaTroCache {

	/**
	 * Created lazily by ensureClient and null until the first Bible or chapter request.
	 */
	private BibleService client;
	private final ScriptureReader store;
	private final MediaController storage;
	/**
	 * Chapter keys with a request in flight, guarded by this object's monitor together with
	 * listeners.
	 */
	private final Set pendingKeys = new HashSet();
	/**
	 * Maps a chapter key to the List of ResultCallbacks waiting for it; takeListeners removes the
	 * entry along with its pending key when a result arrives.
	 */
	private final Map listeners = new HashMap();

	public LandaTroCache(ScriptureReader store, MediaController storage) {
		this.store = store;
		this.storage = storage;
	}

	/**
	 * Returns how many folders were loaded. A folder whose name parses to 0 or less, such as
	 * "abc", is skipped, and an id already in the store is skipped before any file is read.
	 */
	public int loadCachedBibles() {
		int cnt = 0;
		File baseDir = getRootDir();
		if(baseDir != null && baseDir.exists() && baseDir.isDirectory()) {
			File[] files = baseDir.listFiles();
			if(files != null) {
				for(File child : files) {
					int id = parseBibleId(child);
					if(id > 0 && !store.hasBookId(id) && loadCollection(child)) {
						cnt++;
					}
				}
			}
		}
		return cnt;
	}

	public boolean removeBible(Bible bible) {
		if(bible != null && bible.isValid()) {
			clearBibleCache(bible);
			return store.removeBook(bible);
		}
		return false;
	}

	public boolean isChapterAvailable(Bible bible, Publication book, Chapter chapter) {
		return bible != null && book != null && chapter != null && bible.isValid() && isEnabled() &&
			book.isRightToLeft();
	}

	/**
	 * Returns true when the chapter is not yet loaded and is available; the callback, if non-null,
	 * is then registered to be called once. Otherwise it returns false without calling the
	 * callback. Synchronized, so the check and add on pendingKeys happen together with
	 * registration.
	 */
	public synchronized boolean fetchChapter(final Bible bible, final Publication book,
			final Chapter chapter, ResultCallback callback) {
		if(chapter != null && !chapter.isLoaded() && isChapterAvailable(bible, book, chapter)) {
			final String key = chapterKey(bible, book, chapter);
			addListener(key, callback);
			// only the first caller for a chapter starts the request; later ones wait for its result
			if(!pendingKeys.contains(key)) {
				pendingKeys.add(key);
				// This wrapper fans the single result out to every listener registered under the
				// key.
				requestChapter(bible, book, chapter, new ResultCallback() {
					public void onResponseSuccess(String msg) {
						notifySuccess(key, msg);
					}

					public void onFailure(String msg) {
						notifyFailure(key, msg);
					}

					public void onResponseError(String msg) {
						notifyResponseError(key, msg);
					}
				});
			}
			return true;
		}
		return false;
	}

	/**
	 * Resolves in one of three ways. It reports an error when the chapter is unavailable, calls
	 * onResponseSuccess("CACHED") when a file on disk imported, or loads through loadPassage. On
	 * network success the lines are saved before they are imported, so the next request for the
	 * chapter can be served from disk.
	 */
	public void requestChapter(final Bible bible, final Publication book, final Chapter chapter,
			final ResultCallback callback) {
		if(!isChapterAvailable(bible, book, chapter)) {
			callback.onResponseError("LandaTro is not configured for this chapter.");
			return;
		}
		if(loadCachedChapter(bible, book, chapter)) {
			callback.onResponseSuccess("CACHED");
			return;
		}
		final String key = chapterKey(bible, book, chapter);
		Log.i("AB-Platform", "Requesting chapter from Platform: " + key);
		final BibleService service = ensureClient();
		service.loadPassage(bible.getNumericId(), book.getBookId(), chapter.getNumber(),
			new ResultCallback() {
				public void onResponseSuccess(String msg) {
					Log.i("AB-Platform", "Platform chapter request success: " + key);
					// The list parsed from the response for this chapter number is both saved and
					// applied.
					List chapters = service.getPassage(chapter.getNumber(), msg);
					saveChapters(bible, book, chapter, chapters);
					applyChapters(book, chapter, chapters);
					callback.onResponseSuccess(msg);
				}

				public void onFailure(String msg) {
					Log.i("AB-Platform", "Platform chapter request failure: " + key +
						", message=" + msg);
					callback.onFailure(msg);
				}

				public void onResponseError(String msg) {
					Log.i("AB-Platform", "Platform chapter request error: " + key +
						", error=" + msg);
					callback.onResponseError(msg);
				}
			});
	}

	/** Adds the Bible with that platform id to the library (see requestBible). */
	public void downloadBible(int id, ResultCallback callback) {
		requestBible(id, callback);
	}

	/**
	 * Ids of zero or below are rejected. An id already in the store reports success with the
	 * existing Bible's id and makes no network call. Otherwise success is reported only after both
	 * the Bible and its books have loaded.
	 */
	public void requestBible(int id, final ResultCallback callback) {
		if(id <= 0) {
			callback.onResponseError("LandaTro Bible ID is not valid.");
			return;
		}
		Log.i("AB-Platform", "Adding book collection from Platform: " + id);
		Bible existing = store.findBookById(id);
		if(existing != null) {
			callback.onResponseSuccess(existing.getId());
			return;
		}
		Log.i("AB-Platform", "Requesting Bible from Platform: " + id);
		final BibleService service = ensureClient();
		service.loadBible(id, new ResultCallback() {
			public void onResponseSuccess(String msg) {
				Log.i("AB-Platform", "Platform Bible request success: " + id);
				// Reads what the service kept from loadBible, so it is taken inside this callback.
				final BibleItem bible = service.getSelectedBible();
				requestBooks(id, bible, callback);
			}

			public void onFailure(String msg) {
				Log.i("AB-Platform", "Platform Bible request failure: " + id +
					", message=" + msg);
				callback.onFailure(msg);
			}

			public void onResponseError(String msg) {
				Log.i("AB-Platform", "Platform Bible request error: " + id +
					", error=" + msg);
				callback.onResponseError(msg);
			}
		});
	}

	/**
	 * Sends the store's package name with the request. A null or empty book list becomes a
	 * response error; otherwise the Bible is built, written to disk, and its id reported.
	 */
	private void requestBooks(final int id, final BibleItem bible, final ResultCallback callback) {
		Log.i("AB-Platform", "Requesting books from Platform: " + id);
		final BibleService service = ensureClient();
		service.requestBooksAuthenticated(id, null, store.getPackageName(), new ResultCallback() {
			@Override
			public void onResponseSuccess(String msg) {
				List books = service.getBooks();
				int count = books != null ? books.size() : 0;
				Log.i("AB-Platform", "Platform books request success: " + id +
					", books=" + count);
				if(books == null || books.isEmpty()) {
					callback.onResponseError("No books were returned for this LandaTro Bible.");
					return;
				}
				Bible collection = buildBibleBooks(id, bible, books);
				saveCollection(collection);
				callback.onResponseSuccess(collection.getId());
			}

			@Override
			public void onFailure(String msg) {
				Log.i("AB-Platform", "Platform books request failure: " + id +
					", message=" + msg);
				callback.onFailure(msg);
			}

			@Override
			public void onResponseError(String msg) {
				Log.i("AB-Platform", "Platform books request error: " + id +
					", error=" + msg);
				callback.onResponseError(msg);
			}
		});
	}

	/**
	 * Parsing feeds books straight into the store, so the new Bible is found by comparing the book
	 * count before and after. Any exception, including a parse error, returns false.
	 */
	private boolean loadCollection(File dir) {
		File file = getCollectionFile(dir);
		if(file == null || !file.exists() || !file.isFile()) {
			return false;
		}
		// Count taken before parsing; lastBook uses it to tell whether the parser added a book.
		int index = store.getBooks().size();
		try {
			InputStream input = new FileInputStream(file);
			try {
				CollectionParser parser = new CollectionParser();
				parser.setReader(store);
				parser.parse(input);
				parser.finish();
			}
			finally {
				input.close();
			}
			Bible book = lastBook(index);
			if(book != null) {
				processChapters(book);
				return true;
			}
		}
		catch(Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Book items with a null or empty id are skipped inside applyBook.
	 */
	private Bible buildBibleBooks(int id, BibleItem response, List books) {
		Bible bible = store.createBook();
		bible.setBibleId(id);
		applyBibleInfo(bible, id, response);
		for(Object object : books) {
			BookItem book = (BookItem)object;
			applyBook(bible, book);
		}
		return bible;
	}

	/**
	 * Falls back to "LandaTro <id>" and "YV <id>" when the response is null or lacks text, and
	 * localized values win over plain ones. The abbreviation fills the abbreviation, short name
	 * and code alike.
	 */
	private void applyBibleInfo(Bible bible, int id, BibleItem response) {
		String title = "LandaTro " + id;
		String abbreviation = "YV " + id;
		if(response != null) {
			if(StringUtils.hasText(response.getLocalizedTitle())) {
				title = response.getLocalizedTitle();
			}
			else if(StringUtils.hasText(response.getTitle())) {
				title = response.getTitle();
			}
			if(StringUtils.hasText(response.getLocalizedAbbreviation())) {
				abbreviation = response.getLocalizedAbbreviation();
			}
			else if(StringUtils.hasText(response.getAbbreviation())) {
				abbreviation = response.getAbbreviation();
			}
		}
		bible.setAbbreviation(abbreviation);
		bible.setShortName(abbreviation);
		bible.setCode(abbreviation);
		bible.setTitle(title);
		bible.getMetadata().put("copyright-text", getCopyright(response));
		app.theme.SettingsDefaults.applyReferenceDefaults(store.getSettings().getProjectKind(), bible.getCatalog());
		store.rebuildBookIndex();
	}

	/**
	 * Creates or reuses the book by id. Chapter numbers come from each item's id, then its passage
	 * id, then its 1-based position; items with ids "1", "2", "3", "5" give pages 1, 2, 3, 5 and
	 * the selection "1-3 5".
	 */
	private void applyBook(Bible bible, BookItem response) {
		if(bible == null || response == null || StringUtils.isEmpty(response.getId())) {
			return;
		}
		Publication book = bible.getOrCreateBook(response.getId());
		ensureExtension(book);
		if(response.hasTitle()) {
			book.setBookName(response.getTitle());
		}
		else if(response.hasFullTitle()) {
			book.setBookName(response.getFullTitle());
		}
		if(response.hasAbbreviation()) {
			book.setLanguageName(response.getAbbreviation());
		}
		List chapters = response.getChapters();
		if(chapters != null) {
			List numbers = new ArrayList();
			int index = 0;
			for(Object object : chapters) {
				ChapterItem chapter = (ChapterItem)object;
				index++;
				int chapterNum = getChapterNumber(chapter, index);
				book.getOrCreatePage(chapterNum);
				numbers.add(Integer.valueOf(chapterNum));
			}
			if(!numbers.isEmpty()) {
				book.setSelectedPages(formatChapterRanges(numbers));
			}
		}
		// A present introduction sets the start page to 1.
		if(response.getIntroduction() != null) {
			book.setStartPageNumber(1);
		}
	}

	/**
	 * Runs on Bibles read back from disk: it applies reference defaults and, for each book without
	 * pages, builds pages from its stored selection spec.
	 */
	private void processChapters(Bible bible) {
		if(bible == null) {
			return;
		}
		app.theme.SettingsDefaults.applyReferenceDefaults(store.getSettings().getProjectKind(), bible.getCatalog());
		for(Object object : bible.getBookList()) {
			Publication book = (Publication)object;
			if(book != null) {
				ensureExtension(book);
				if(book.getPages().isEmpty()) {
					book.selectPagesFromSpec();
				}
			}
		}
	}

	/**
	 * Nothing is written when the Bible has no folder path, as happens when the storage root path
	 * is empty.
	 */
	private void saveCollection(Bible bible) {
		String filePath = getCollectionPath(bible);
		if(StringUtils.hasText(filePath) && bible != null) {
			ChapterSerializer serializer = new ChapterSerializer(store, store.getContext(), null);
			String content = serializer.serialize(bible);
			FileUtils.clearDir(FileUtils.toFile(filePath));
			storage.writeText(filePath, content);
		}
	}

	/**
	 * Returns true only when the file exists and reads back at least one line; an IOException
	 * leaves the result false unless the import had already run.
	 */
	private boolean loadCachedChapter(Bible bible, Publication book, Chapter chapter) {
		String filePath = getChapterPath(bible, book, chapter);
		boolean loaded = false;
		if(FileUtils.exists(filePath)) {
			try {
				InputStream input = new FileInputStream(filePath);
				try {
					List chapters = CollectionFileIo.readGzipLines(input);
					// A null or empty list counts as a miss, so requestChapter goes on to the
					// network.
					if(chapters != null && !chapters.isEmpty()) {
						applyChapters(book, chapter, chapters);
						loaded = true;
					}
				}
				finally {
					input.close();
				}
			}
			catch(IOException e) {
				// keep whatever result was reached before the error
			}
		}
		return loaded;
	}

	private void saveChapters(Bible bible, Publication book, Chapter chapter, List chapters) {
		String filePath = getChapterPath(bible, book, chapter);
		// Skips writing when the path is empty or no lines came back.
		if(StringUtils.hasText(filePath) && chapters != null && !chapters.isEmpty()) {
			FileUtils.clearDir(FileUtils.toFile(filePath));
			CollectionFileIo.saveLines(chapters, filePath);
		}
	}

	private void applyChapters(Publication book, Chapter chapter, List chapters) {
		// Cleared first so the chapter holds only the lines imported here.
		chapter.clearContent();
		ChapterImporter importer = new ChapterImporter(store);
		importer.importChapters(chapters, book, chapter);
	}

	/**
	 * Gives a book with no primary URL the name "<bookId>.yvr".
	 */
	private void ensureExtension(Publication book) {
		if(book != null && StringUtils.isEmpty(book.getPrimaryUrl())) {
			book.setPrimaryUrl(book.getBookId() + ".yvr");
		}
	}

	private String getCopyright(BibleItem response) {
		StringBuilder builder = new StringBuilder();
		if(response != null) {
			if(response.hasPromotionalContent()) {
				appendParagraph(builder, response.getPromotionalContent());
			}
			else {
				appendParagraph(builder, response.getCopyright());
			}
		}
		return builder.toString();
	}

	private void appendParagraph(StringBuilder builder, String value) {
		if(StringUtils.hasText(value)) {
			if(builder.length() > 0) {
				builder.append("\n\n");
			}
			builder.append(value);
		}
	}

	// creates the client once and refreshes its key and credentials on every use
	private BibleService ensureClient() {
		if(client == null) {
			client = new BibleService();
		}
		client.setAppKey(getApiKey());
		applyKeys();
		return client;
	}

	// decodes the stored service credentials into the client
	private void applyKeys() {
		KeyCipher cipher = new KeyCipher("MJmsLtinlyaomd");
		String clientId = cipher.decode(BibleData.getPayloadOne());
		client.setClientId(clientId);
		String developerId = cipher.decode(BibleData.getPayloadThree());
		client.setDeveloperId(developerId);
		String clientSecret = cipher.decode(BibleData.getPayloadTwo());
		client.setClientSecret(clientSecret);
	}

	/**
	 * A Bible id "b1", book "GEN" and chapter 3 give "b1|GEN.3".
	 */
	public String chapterKey(Bible bible, Publication book, Chapter chapter) {
		return bible.getId() + "|" + book.getBookId() + "." + chapter.getNumber();
	}

	/**
	 * A null callback is not stored, but fetchChapter still starts the request for the key.
	 */
	private synchronized void addListener(String key, ResultCallback callback) {
		if(callback == null) {
			return;
		}
		List list = (List)listeners.get(key);
		if(list == null) {
			list = new ArrayList();
			listeners.put(key, list);
		}
		list.add(callback);
	}

	/**
	 * The list and the pending key are removed together under the lock, so a caller arriving
	 * afterwards starts a new request instead of joining one that has already finished.
	 */
	private synchronized List takeListeners(String key) {
		List list = (List)listeners.remove(key);
		removePending(key);
		return list;
	}

	private synchronized void removePending(String key) {
		pendingKeys.remove(key);
	}

	/**
	 * Listeners are removed before they are called, so one that calls fetchChapter again for the
	 * same key starts a fresh request.
	 */
	private void notifySuccess(String key, String msg) {
		List list = takeListeners(key);
		if(list != null) {
			list.size();
		}
		if(list != null) {
			for(Object object : list) {
				ResultCallback callback = (ResultCallback)object;
				callback.onResponseSuccess(msg);
			}
		}
	}

	private void notifyFailure(String key, String msg) {
		List list = takeListeners(key);
		if(list != null) {
			list.size();
		}
		if(list != null) {
			for(Object object : list) {
				ResultCallback callback = (ResultCallback)object;
				callback.onFailure(msg);
			}
		}
	}

	private void notifyResponseError(String key, String msg) {
		List list = takeListeners(key);
		if(list != null) {
			list.size();
		}
		if(list != null) {
			for(Object object : list) {
				ResultCallback callback = (ResultCallback)object;
				callback.onResponseError(msg);
			}
		}
	}

	private void clearBibleCache(Bible bible) {
		String path = getBibleDir(bible);
		if(StringUtils.hasText(path)) {
			deleteRecursive(new File(path));
		}
	}

	/**
	 * Returns true for a missing file. Otherwise it returns true only when every descendant and
	 * the file itself were deleted, and it keeps going past failures.
	 */
	private boolean deleteRecursive(File file) {
		boolean deleted = true;
		if(file == null || !file.exists()) {
			return true;
		}
		if(file.isDirectory()) {
			File[] files = file.listFiles();
			if(files != null) {
				for(File child : files) {
					if(!deleteRecursive(child)) {
						deleted = false;
					}
				}
			}
		}
		// A directory can only be deleted once empty, which is why its children are handled first.
		if(!file.delete()) {
			return false;
		}
		return deleted;
	}

	private String getCollectionPath(Bible bible) {
		String dir = getBibleDir(bible);
		if(StringUtils.hasText(dir)) {
			return FileUtil.resolvePath(dir, "book-collection.xml");
		}
		return "";
	}

	private String getChapterPath(Bible bible, Publication book, Chapter chapter) {
		String dir = getBibleDir(bible);
		if(book == null || chapter == null || !StringUtils.hasText(dir)) {
			return "";
		}
		// One file per book and chapter inside the Bible's folder.
		String fileName = book.getBookId() + "-" + chapter.getPaddedNumber(3) + ".yvr";
		return FileUtil.resolvePath(dir, fileName);
	}

	private File getCollectionFile(File dir) {
		if(dir != null) {
			return new File(dir, "book-collection.xml");
		}
		return null;
	}

	private File getRootDir() {
		String basePath = storage.getRootPath();
		if(StringUtils.hasText(basePath)) {
			return new File(FileUtil.resolvePath(basePath, "landatro"));
		}
		return null;
	}

	private String getBibleDir(Bible bible) {
		String basePath = storage.getRootPath();
		if(bible == null || !StringUtils.hasText(basePath)) {
			return "";
		}
		// Named by the number alone, which is what loadCachedBibles reads back from the name.
		String folder = String.valueOf(bible.getNumericId());
		return FileUtil.resolvePath(basePath, "landatro", folder);
	}

	private int parseBibleId(File dir) {
		if(dir != null) {
			return StringUtils.parseIntOrZero(dir.getName());
		}
		return 0;
	}

	// returns the most recently added book if the list grew beyond the given size
	private Bible lastBook(int skip) {
		List books = store.getBooks();
		if(books.size() > skip) {
			return (Bible)books.get(books.size() - 1);
		}
		return null;
	}

	/**
	 * Collapses consecutive numbers into ranges and skips null or non-positive entries:
	 * [1,2,3,5,7,8] gives "1-3 5 7-8". Input is not sorted first, so [3,1,2] gives "3 1-2", and an
	 * empty list gives "".
	 */
	private String formatChapterRanges(List chapters) {
		StringBuilder builder = new StringBuilder();
		int start = 0;
		int end = 0;
		for(Object object : chapters) {
			Integer chapter = (Integer)object;
			if(chapter == null || chapter.intValue() <= 0) {
				continue;
			}
			if(start == 0) {
				start = chapter.intValue();
				end = chapter.intValue();
				continue;
			}
			if(chapter.intValue() == end + 1) {
				end = chapter.intValue();
				continue;
			}
			appendRange(builder, start, end);
			start = chapter.intValue();
			end = chapter.intValue();
		}
		// Flushes the last open range; when no valid number was seen, start stays 0 and
		// appendRange writes nothing.
		appendRange(builder, start, end);
		return builder.toString();
	}

	private void appendRange(StringBuilder builder, int start, int end) {
		if(builder == null || start <= 0) {
			return;
		}
		if(builder.length() > 0) {
			builder.append(" ");
		}
		builder.append(start);
		if(end > start) {
			builder.append("-");
			builder.append(end);
		}
	}

	/**
	 * A zero or unparsable id falls through to the passage id; with id "intro", passage id "" and
	 * fallback 4, the result is 4.
	 */
	private int getChapterNumber(ChapterItem response, int fallback) {
		int number = 0;
		if(response != null) {
			number = StringUtils.parseIntOrZero(response.getId());
			if(number <= 0) {
				number = StringUtils.parseIntOrZero(response.getPassageId());
			}
		}
		if(number <= 0) {
			return fallback;
		}
		return number;
	}

	/**
	 * Read from the tab state on every ensureClient call, so a changed key takes effect on the
	 * next request.
	 */
	private String getApiKey() {
		return store.getTabState().getApiKey();
	}

	private boolean isEnabled() {
		return store.getTabState().isEnabled();
	}
}
