package common;

import java.util.ArrayList;

/**
 * Files handed to the download manager together (e.g. the chapters of a book).
 */
public class DownloadBatch extends ArrayList<DownloadItem> {
}
