/*
 * Builds the downloads screen at three levels (collections, books, chapters) from the reader's
 * Bibles, keeping the current level's rows in one queue field that createQueue replaces. A chapter
 * appears only when its audio file has a name and its source asset is DOWNLOAD or FCBH, and a book
 * or collection only when it has such a chapter. getHtml writes the whole page once. The update
 * methods return JavaScript calls to the page's own functions and use each row's queue position as
 * its index, so indexes hold only until the next createQueue.
 */
package audio.download;

import app.download.DownloadItem;
import app.download.DownloadQueue;
import app.download.DownloadState;
import app.download.ItemType;
import app.model2.Asset;
import app.model2.AssetKind;
import app.model2.AudioFile;
import app.publication.Bible;
import app.publication.ParseContext;
import app.publication.Publication;
import app.publication.ScriptureReader;
import app.text.HtmlEscape;
import app.util.Downloadable;
import app.util.LocalizedStrings;
import app.util.StringUtils;
import app.util.UiUtils;

import tasks.ChapterDownload;

import java.util.ArrayList;
import java.util.List;

/**
 * The model and page of the downloads screen: the collections, books and chapters whose audio
 * comes from a download server or the online audio service, each row with its state. The page
 * sends the screen commands (ITEM-n, CHECKBOX-n) and the screen changes rows with the scripts
 * built here.
 */
public class DownloadManager {
    private final ScriptureReader reader;
    /**
     * findItem, resetItem and every script builder read this field, so they refer to whatever
     * level createQueue built last.
     */
    private DownloadQueue queue = new DownloadQueue();

    public DownloadManager(ScriptureReader reader) {
        this.reader = reader;
    }

    /**
     * The rows for a filter: null or empty for the collections, a collection id for its books,
     * "collectionId|bookId" for the chapters of a book.
     */
    public DownloadQueue createQueue(String filter) {
        if (StringUtils.isEmpty(filter)) {
            // At the top level, every Bible with at least one downloadable chapter becomes a row
            // whose state sums up its books.
            queue = new DownloadQueue(ItemType.BOOK_COLLECTION);
            for (Object entry : reader.getBooks()) {
                Bible bible = (Bible) entry;
                List<DownloadItem> books = getBooks(bible);
                if (!books.isEmpty()) {
                    queue.add(new DownloadItem(ItemType.BOOK_COLLECTION, bible.getId(), bible.getName(), bible, null, 0, stateOf(books)));
                }
            }
        } else {
            // For example, "B1" lists the books of Bible B1, and "B1|JHN" lists the chapters of
            // book JHN in it; a code or book that is not found gives an empty queue of that level,
            // not null.
            int separator = filter.indexOf('|');
            Bible bible = reader.findBibleByCode(separator < 0 ? filter : filter.substring(0, separator));
            if (separator < 0) {
                queue = new DownloadQueue(ItemType.BOOK, bible);
                if (bible != null) {
                    queue.addAll(getBooks(bible));
                }
            } else {
                queue = new DownloadQueue(ItemType.CHAPTER, bible);
                Publication book = bible != null ? bible.findBook(filter.substring(separator + 1)) : null;
                if (book != null) {
                    queue.addAll(getChapters(bible, book));
                }
            }
        }
        return queue;
    }

    /** The rows of the chapters of a book that have audio to download. */
    public ArrayList<DownloadItem> getChapters(Bible bible, Publication book) {
        ArrayList<DownloadItem> chapters = new ArrayList<>();
        for (Object entry : book.getSections()) {
            ParseContext section = (ParseContext) entry;
            AudioFile audioFile = section.getAudioFile();
            if (isDownloadable(audioFile)) {
                // The state comes from the audio file's downloaded flag at build time.
                DownloadState state = audioFile.isDownloaded() ? DownloadState.DOWNLOADED : DownloadState.NOT_DOWNLOADED_YET;
                // The title is the book name plus the chapter number, and the row id is the
                // chapter number as text.
                String title = book.getName() + " " + section.getChapter();
                chapters.add(new DownloadItem(ItemType.CHAPTER, Integer.toString(section.getChapter()), title, bible, book, section.getChapter(), state));
            }
        }
        return chapters;
    }

    private List<DownloadItem> getBooks(Bible bible) {
        List<DownloadItem> books = new ArrayList<>();
        for (Object entry : bible.getPublications()) {
            Publication book = (Publication) entry;
            List<DownloadItem> chapters = getChapters(bible, book);
            if (!chapters.isEmpty()) {
                // A book's state follows its chapters through stateOf.
                books.add(new DownloadItem(ItemType.BOOK, book.getBookId(), book.getName(), bible, book, 0, stateOf(chapters)));
            }
        }
        return books;
    }

    /** Downloaded when every row below is. */
    private DownloadState stateOf(List<DownloadItem> items) {
        // For example, [DOWNLOADED, DOWNLOADING] gives NOT_DOWNLOADED_YET, and an empty list gives
        // DOWNLOADED.
        for (DownloadItem item : items) {
            if (item.getState() != DownloadState.DOWNLOADED) {
                return DownloadState.NOT_DOWNLOADED_YET;
            }
        }
        return DownloadState.DOWNLOADED;
    }

    private boolean isDownloadable(AudioFile audioFile) {
        if (audioFile == null || StringUtils.isEmpty(audioFile.getFileName())) {
            return false;
        }
        // The audio file's source names an asset in the reader's settings; files from assets of
        // any other kind never appear on this screen.
        Asset asset = reader.getSettings().getAssets().findAsset(audioFile.getSource());
        return asset != null && (asset.getKind() == AssetKind.DOWNLOAD || asset.getKind() == AssetKind.FCBH);
    }

    /** The row of the current list that a download belongs to, or null. */
    public DownloadItem findItem(Downloadable download) {
        // Only ChapterDownload events can match, and anything else gives null. Matching compares
        // the Bible or publication by identity, so the download must hold the same objects the
        // queue was built from.
        if (download instanceof ChapterDownload) {
            ChapterDownload chapter = (ChapterDownload) download;
            for (DownloadItem item : queue) {
                boolean matches;
                switch (item.getType()) {
                    case BOOK_COLLECTION:
                        // Which rows match depends on the level. At the collection level, any
                        // chapter of the Bible matches its row, and at the book level any chapter
                        // of the book. At the chapter level, the publication and the chapter
                        // number must both agree. The first matching row is returned.
                        matches = item.getBible() == chapter.getBible();
                        break;
                    case BOOK:
                        matches = item.getPublication() == chapter.getPublication();
                        break;
                    default:
                        matches = item.getPublication() == chapter.getPublication() && item.getChapter() == chapter.getChapterNumber();
                        break;
                }
                if (matches) {
                    return item;
                }
            }
        }
        return null;
    }

    /** The page of the current list. */
    public String getHtml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">");
        sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        sb.append("<style>body{margin:0;font-family:sans-serif}.row{display:flex;align-items:center;padding:12px 8px;border-bottom:1px solid #ddd}");
        sb.append(".title{flex:1}.state{color:#777;font-size:smaller;margin-left:8px}</style>");
        sb.append("<script>");
        // Taps are reported through window.java.onClick, so the host must expose an object named
        // java to the page's script.
        sb.append("function send(c){window.java.onClick(c);}");
        // These helpers are the targets of the scripts built by call(), so their names and
        // argument order must match those calls.
        sb.append("function setRow(i,h){document.getElementById('row-'+i).outerHTML=h;}");
        sb.append("function setState(i,t){document.getElementById('state-'+i).textContent=t;}");
        sb.append("function setChecked(i,c){document.getElementById('check-'+i).checked=c;}");
        sb.append("function setList(h){document.getElementById('list').innerHTML=h;}");
        sb.append("function clearChecks(){var b=document.getElementsByTagName('input');for(var i=0;i<b.length;i++){b[i].checked=false;}}");
        sb.append("</script></head><body><div id=\"list\">");
        sb.append(buildRows());
        sb.append("</div></body></html>");
        return sb.toString();
    }

    private String buildRows() {
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < queue.size(); index++) {
            // Each row's index is its queue position, and its row, checkbox and state ids carry
            // it, e.g. row-2, check-2 and state-2.
            sb.append(buildRow(queue.get(index), index));
        }
        return sb.toString();
    }

    private String buildRow(DownloadItem item, int index) {
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"row\" id=\"row-").append(index).append("\">");
        // A checkbox is drawn only for checkable rows; it sends CHECKBOX-n and a tap on the title
        // sends ITEM-n, where n is the queue index.
        if (item.isCheckable()) {
            sb.append("<input type=\"checkbox\" id=\"check-").append(index).append("\"");
            if (item.isChecked()) {
                sb.append(" checked");
            }
            sb.append(" onclick=\"send('CHECKBOX-").append(index).append("')\">");
        }
        sb.append("<span class=\"title\" onclick=\"send('ITEM-").append(index).append("')\">");
        sb.append(HtmlEscape.escape(item.getTitle())).append("</span>");
        sb.append("<span class=\"state\" id=\"state-").append(index).append("\">");
        sb.append(HtmlEscape.escape(getStateText(item))).append("</span></div>");
        return sb.toString();
    }

    private String getStateText(DownloadItem item) {
        switch (item.getState()) {
            case DOWNLOADED:
                return LocalizedStrings.INSTANCE.get("Download_Downloaded");
            case DOWNLOAD_PENDING:
                return LocalizedStrings.INSTANCE.get("Download_Pending");
            case DOWNLOADING:
                return LocalizedStrings.INSTANCE.get("Download_Downloading");
            default:
                return "";
        }
    }

    /**
     * Builds one JavaScript statement: strings go in single quotes after escapeJsString, and other
     * values use their toString, so call("setState", 2, "It's") gives setState(2,'It\'s');.
     */
    private static String call(String function, Object... args) {
        StringBuilder sb = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            if (args[i] instanceof String) {
                sb.append('\'').append(UiUtils.escapeJsString((String) args[i])).append('\'');
            } else {
                sb.append(args[i]);
            }
        }
        return sb.append(");").toString();
    }

    /** Draws a row again (e.g. after its file was deleted). */
    public String resetItem(DownloadItem item) {
        // The index is looked up in the current queue, so the item must be one of its rows.
        return updateItem(item, queue.indexOf(item));
    }

    public String updateItem(DownloadItem item, int index) {
        // A row drawn again once its files are on the device shows it downloaded; once they are
        // deleted (a book's chapters), no longer.
        if (isDownloaded(item)) {
            item.setState(DownloadState.DOWNLOADED);
        } else if (item.getState() == DownloadState.DOWNLOADED) {
            item.setState(DownloadState.NOT_DOWNLOADED_YET);
        }
        // setRow replaces the whole row element, so the checkbox is redrawn from the item's
        // checked flag.
        return call("setRow", index, buildRow(item, index));
    }

    private boolean isDownloaded(DownloadItem item) {
        // Only book and chapter rows are checked; any other row gives false.
        switch (item.getType()) {
            case BOOK:
                // Rebuilding the chapter rows from their audio files makes a book count as
                // downloaded when all its downloadable chapters are.
                return stateOf(getChapters(item.getBible(), item.getPublication())) == DownloadState.DOWNLOADED;
            case CHAPTER: {
                // Reads the chapter's current audio file flag, so a deletion or a finished
                // download shows up here.
                ParseContext section = item.getPublication().findSection(item.getChapter());
                return section != null && section.getAudioFile() != null && section.getAudioFile().isDownloaded();
            }
            default:
                return false;
        }
    }

    /** Shows the rows at the indexes as waiting to download. */
    public String markPending(List<Integer> indexes) {
        StringBuilder sb = new StringBuilder();
        for (int index : indexes) {
            // The calls are joined into one script; the items' stored states and the checkboxes
            // are left unchanged.
            sb.append(call("setState", index, LocalizedStrings.INSTANCE.get("Download_Pending")));
        }
        return sb.toString();
    }

    /** Shows how much of a row's file has been downloaded. */
    public String updateProgress(DownloadItem item, int index) {
        String text = getStateText(item);
        // The size is added in parentheses after the state text, in the form formatSize gives,
        // only when it is positive.
        if (item.getSize() > 0) {
            text = text + " (" + StringUtils.formatSize(item.getSize()) + ")";
        }
        return call("setState", index, text);
    }

    /** Draws every row again, none selected. */
    public String refreshAll() {
        // The queue refreshes its rows first, and then the list's contents are replaced with rows
        // built from it.
        queue.refresh();
        return call("setList", buildRows());
    }

    public String setChecked(int index, boolean checked, boolean empty) {
        // Only the index and checked value reach the page; the item's stored checked flag is not
        // changed here.
        return call("setChecked", index, checked);
    }

    public String clearSelection() {
        return call("clearChecks");
    }
}
