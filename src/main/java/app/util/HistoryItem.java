package app.util;

public class HistoryItem {
}
