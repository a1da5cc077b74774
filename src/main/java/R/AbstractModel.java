package R;

/**
 * Adds no members of its own; everything comes from BaseModel.
 */
public abstract class AbstractModel extends BaseModel {
}
