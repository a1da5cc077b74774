package R;

/** Declaration of the base of AbstractModel; it adds no members. */
public abstract class BaseModel {
}
