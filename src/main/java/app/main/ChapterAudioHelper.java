package app.main;

public class ChapterAudioHelper {
}
