package DrabeRel.Kiosk;

import DrabeRel.Cloud.CloudConfigPane;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The address the QR code on the singer screen points at: the cloud page where
 * a singer claims a place at this venue from a phone.
 */
public final class KioskUrlResolver {

    private KioskUrlResolver() {}

    /** The claim page of this venue, or null when the cloud service is not set up. */
    public static String getCurrentClaimUrl() {
        if (!CloudConfigPane.CLOUD_ENABLED || CloudConfigPane.CLOUD_URL.isEmpty() || CloudConfigPane.VENUE_ID.isEmpty()) {
            return null;
        }
        // The venue id is URL-encoded so characters such as spaces or ampersands cannot break the
        // query. CLOUD_URL is joined as is, so a trailing slash on it would double.
        return CloudConfigPane.CLOUD_URL + "/claim?venue=" + URLEncoder.encode(CloudConfigPane.VENUE_ID, StandardCharsets.UTF_8);
    }
}
