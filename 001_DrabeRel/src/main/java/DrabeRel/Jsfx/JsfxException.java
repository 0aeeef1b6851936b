package DrabeRel.Jsfx;

/** A JSFX chain could not be built or could not load its script. */
public class JsfxException extends Exception {
    /**
     * Carries only a message; no underlying cause is chained.
     */
    public JsfxException(String message) {
        super(message);
    }
}
