package app.contents;

public class ContentsLink {
}
