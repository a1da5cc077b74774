package R;

/**
 * Public subclass of the package-private InternalModel; adds no members.
 */
public abstract class ModelBase extends InternalModel {
}
