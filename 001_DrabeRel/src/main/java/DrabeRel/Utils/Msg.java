package DrabeRel.Utils;

/**
 * Result of an engine request: status says whether it worked, message carries the
 * "[STATUS]=...[MESSAGE]=..." text sent back to the caller, and uri an extra value such as a hash.
 */
public class Msg {
    /**
     * A new Msg reads as a failure until status is set.
     */
    public boolean status = false;
    public String message = "";
    public String uri = "";
}
