package app.main;

public class FeedFragment {
}
