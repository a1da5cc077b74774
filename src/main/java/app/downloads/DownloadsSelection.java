package app.downloads;

public class DownloadsSelection {
}
