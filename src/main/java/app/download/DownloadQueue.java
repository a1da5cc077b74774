package app.download;

import java.util.ArrayList;

/**
 * A queue of items to download.
 */
public class DownloadQueue extends ArrayList {
}
