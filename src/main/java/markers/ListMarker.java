package markers;

/** Marks a read-only list type. */
public interface ListMarker extends CollectionMarker {
}
