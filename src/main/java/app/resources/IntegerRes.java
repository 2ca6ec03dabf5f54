package app.resources;

/** Integer resource IDs, each named after its numeric value. */
public abstract class IntegerRes {
    /**
     * Single field; its value must equal the number in its name.
     */
    public static int integer_2131361838 = 2131361838;
}
