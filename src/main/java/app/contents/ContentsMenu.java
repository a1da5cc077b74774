package app.contents;

public class ContentsMenu {
}
