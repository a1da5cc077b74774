package R;

/** Declaration of the base of InternalModel; it adds no members. */
abstract class ModelCore {
}
