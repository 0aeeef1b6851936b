package DrabeRel.Utils;

/** Holder type for the mail sender field in Main; nothing sends mail in this build. */
public class SendMailUsingAuthentication {
}
