package app.common;

public class SearchState {
}
