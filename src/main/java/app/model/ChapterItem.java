package app.model;

public class ChapterItem {
}
