/*
 * Empty abstract base type with no members or behavior of its own.
 */
package landatro;

public abstract class BaseModel {
}
