package app.search;

public class SearchMatch {
}
