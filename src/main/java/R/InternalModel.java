package R;

/**
 * Package-private, so only this package can extend it directly.
 */
abstract class InternalModel extends ModelCore {
}
