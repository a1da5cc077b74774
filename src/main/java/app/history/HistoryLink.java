package app.history;

public class HistoryLink {
}
