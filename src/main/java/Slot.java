/**
 * One inventory entry: item kind plus its current stack count.
 * The flag starts cleared.
 */
public final class Slot {
    public byte kind;
    public byte count;
    public boolean collected;

    /**
     * The owner argument is not stored; only kind and count are kept.
     */
    public Slot(Inventory owner, byte kind, byte count) {
        this.kind = kind;
        this.count = count;
        this.collected = false;
    }
}
