package app.collections;

/** Declaration of a base in the app.collections chain; it adds no members. */
abstract class AbstractHub {
}
