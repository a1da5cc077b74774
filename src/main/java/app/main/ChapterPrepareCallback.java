package app.main;

public class ChapterPrepareCallback {
}
