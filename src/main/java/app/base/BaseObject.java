package app.base;

/** Declaration of the root of the app.base chain; it adds no members. */
abstract class BaseObject {
}
