package unnamed;

/** A task whose value is a channel reply. */
public interface ResultSupplier extends Task {
}
