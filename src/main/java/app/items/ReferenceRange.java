package app.items;

public class ReferenceRange {
}
