package ag.a24h.common;

/**
 * A boolean flag held by a final field, so lambdas and listeners can switch it.
 */
public class BooleanTrigger {
    private boolean value;

    public BooleanTrigger() {
        this(false);
    }

    public BooleanTrigger(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
