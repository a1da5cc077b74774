package app.model;

public class SearchResult {
}
