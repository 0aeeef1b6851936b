package DrabeRel.License;

import DrabeRel.BuildInfo;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.prefs.Preferences;

/**
 * Centralized license management for QUP Karaoke Engine.
 *
 * Handles:
 *   - Key block parsing (Base64 payload between ":CYVATIX LICENSE" and ":END")
 *   - Ed25519 signature validation
 *   - Persistence (Java Preferences API)
 *   - Usage tracking (install date, run count, total usage time)
 *
 * Licensing is lifetime: the key's major version is informative only and is
 * not compared against the running version.
 */
public class LicenseManager {

    public enum LicenseStatus {
        VALID,      // Valid key
        INVALID,    // Invalid or corrupted key
        NONE        // No key present
    }

    /**
     * Ed25519 public key (X.509 DER, Base64) that verifies license signatures.
     */
    private static final String LICENSE_PUBKEY_B64 =
            "MCowBQYDK2VwAyEAJVUhZDuzWS7wWaAmTan2OrT61Qn3176mpOKQt5P1J0E=";

    private static final String PREFS_NODE = "com/cyvatix/engine";
    private static final String KEY_INSTALL = "install_date";
    private static final String KEY_RUNS = "run_count";
    private static final String KEY_SECONDS = "total_seconds";
    private static final String KEY_LICENSE = "license_data";

    private static LicenseManager instance;
    private final Preferences prefs;
    private long sessionStartMs;

    private boolean licensed = false;
    private LicenseStatus status = LicenseStatus.NONE;
    private String licenseeName = null;
    private int keyMajorVersion = -1;


    private LicenseManager() {
        // Each construction counts as one run. Because get() caches the instance, that happens
        // once per process.
        prefs = Preferences.userRoot().node(PREFS_NODE);

        // Record install date (first ever run)
        if (prefs.get(KEY_INSTALL, null) == null) {
            prefs.put(KEY_INSTALL, LocalDate.now().toString());
        }

        // Increment run count
        int runs = prefs.getInt(KEY_RUNS, 0);
        // The run counter is incremented before any license check, so unlicensed runs are counted
        // too.
        prefs.putInt(KEY_RUNS, runs + 1);

        // Start session timer
        sessionStartMs = System.currentTimeMillis();

        // Load existing license
        String stored = prefs.get(KEY_LICENSE, null);
        if (stored != null) {
            // A stored key is revalidated on every start rather than trusted as stored.
            status = validateKey(stored);
            licensed = (status == LicenseStatus.VALID);
        }
    }

    public static LicenseManager get() {
        // The instance is created lazily on the first call, which also performs the run count and
        // install-date side effects.
        if (instance == null) instance = new LicenseManager();
        return instance;
    }

    // ==================== USAGE TRACKING ====================

    /** Call when the app is closing - records session duration. */
    public void recordSessionEnd() {
        // Elapsed time is truncated to whole seconds, so 90500 ms adds 90.
        long elapsed = (System.currentTimeMillis() - sessionStartMs) / 1000;
        long total = prefs.getLong(KEY_SECONDS, 0) + elapsed;
        prefs.putLong(KEY_SECONDS, total);
    }

    public int getDaysInstalled() {
        String d = prefs.get(KEY_INSTALL, LocalDate.now().toString());
        try {
            LocalDate install = LocalDate.parse(d);
            // This counts whole calendar days from the stored install date. An unparseable stored
            // date yields 0.
            return (int) ChronoUnit.DAYS.between(install, LocalDate.now());
        } catch (Exception e) {
            return 0;
        }
    }

    public int getRunCount() {
        // A default of 1 means the current run is reported even if nothing was written yet.
        return prefs.getInt(KEY_RUNS, 1);
    }

    public String getTotalUsageString() {
        long secs = prefs.getLong(KEY_SECONDS, 0);
        // For example, 3725 seconds formats as 1:02:05. The hours field is not capped at 24.
        long h = secs / 3600;
        long m = (secs % 3600) / 60;
        long s = secs % 60;
        return String.format("%d:%02d:%02d", h, m, s);
    }

    // ==================== LICENSE STATUS ====================

    public boolean isLicensed() {
        // Setting the JVM property -Dqup.license.simulateUnlicensed=true makes
        // this report unlicensed; status and the other getters still report
        // the genuine result. The property is read on every call.
        return licensed && !Boolean.getBoolean("qup.license.simulateUnlicensed");
    }

    public LicenseStatus getStatus() {
        return status;
    }

    public String getLicenseeName() {
        return licenseeName;
    }

    /**
     * The major version read from the key's "majv" field, or {@code -1} when
     * no valid key is applied or the field is missing or unparseable.
     */
    public int getKeyMajorVersion() {
        return keyMajorVersion;
    }

    /**
     * The last major version this key is honored on. Lifetime licensing has
     * no ceiling, so this is always {@link Integer#MAX_VALUE}.
     */
    public int getKeyMaxMajorVersion() {
        return Integer.MAX_VALUE;
    }

    /** Human-readable informative range ("all versions (lifetime)"). */
    public String getKeyVersionRange() {
        return "all versions (lifetime)";
    }

    /** The MAJOR version of the version currently running (e.g. {@code 2} for
     *  {@code 2.0.2}). A version that doesn't parse degrades to 1. */
    public static int getCurrentMajorVersion() {
        try {
            String v = BuildInfo.version;
            int dot = v.indexOf('.');
            // Only the text before the first dot is parsed. For example, "2.0.2" gives 2 and "3"
            // gives 3.
            return Integer.parseInt(dot > 0 ? v.substring(0, dot) : v);
        } catch (Exception e) {
            return 1;
        }
    }

    // ==================== KEY VALIDATION ====================

    /**
     * Validate a key string (from file content or manual entry).
     * Lines before the ":CYVATIX LICENSE" marker are ignored.
     */
    public LicenseStatus validateKey(String keyBlock) {
        try {
            // Extract the data between :CYVATIX LICENSE and :END
            String payload = extractPayload(keyBlock);
            if (payload == null) return LicenseStatus.INVALID;

            // Base64 decode
            byte[] decoded = Base64.getDecoder().decode(payload.trim());
            // The decoded bytes are read as UTF-8. verifySignature re-encodes the data as UTF-8,
            // so the signature covers the same bytes.
            String json = new String(decoded, "UTF-8");

            // Split signed data from the Ed25519 signature appended after the
            // "|SIG:" delimiter
            int sigStart = json.lastIndexOf("|SIG:");
            if (sigStart < 0) return LicenseStatus.INVALID;
            String data = json.substring(0, sigStart);
            String sig = json.substring(sigStart + 5);

            // Fields are only read after the signature verifies, so name and majv are never taken
            // from an unsigned payload.
            if (!verifySignature(data, sig)) return LicenseStatus.INVALID;

            // Parse fields. An unparseable major version yields -1 and does
            // not invalidate the key.
            licenseeName = parseField(data, "name");
            String majvStr = parseField(data, "majv");
            if (majvStr != null && !majvStr.isEmpty()) {
                try { keyMajorVersion = Integer.parseInt(majvStr); }
                catch (NumberFormatException ignored) { keyMajorVersion = -1; }
            } else {
                keyMajorVersion = -1; // unknown
            }
            return LicenseStatus.VALID;

        } catch (Exception e) {
            return LicenseStatus.INVALID;
        }
    }

    /**
     * Try to validate and store a key. Returns true if valid.
     */
    public boolean validateAndStore(String keyBlock, boolean persist) {
        status = validateKey(keyBlock);
        licensed = (status == LicenseStatus.VALID);
        // Only a valid key is persisted. An invalid key still replaces the in-memory status but
        // leaves the stored key untouched.
        if (persist && status == LicenseStatus.VALID) {
            prefs.put(KEY_LICENSE, keyBlock);
        }
        return licensed;
    }

    // ==================== HELPERS ====================

    private String extractPayload(String block) {
        // Splitting handles both LF and CRLF line endings, and each line is trimmed before it is
        // compared with the markers.
        String[] lines = block.trim().split("\\r?\\n");
        StringBuilder sb = new StringBuilder();
        boolean inside = false;
        for (String line : lines) {
            String t = line.trim();
            if (t.equals(":CYVATIX LICENSE")) { inside = true; continue; }
            // Reading stops at the first ":END". Lines outside the markers are dropped, and the
            // payload lines are joined without separators.
            if (t.equals(":END")) break;
            if (inside) sb.append(t);
        }
        // The result is null when no non-empty lines sit between the markers, and validateKey then
        // treats the key as INVALID.
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Verify the Ed25519 signature over the signed {@code data}.
     * Pure JDK ({@code Ed25519}, Java 15+).
     */
    private static boolean verifySignature(String data, String sigB64) {
        try {
            byte[] pubDer = Base64.getDecoder().decode(LICENSE_PUBKEY_B64);
            PublicKey pub = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(pubDer));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(pub);
            verifier.update(data.getBytes("UTF-8"));
            return verifier.verify(Base64.getDecoder().decode(sigB64.trim()));
        } catch (Exception e) {
            return false;
        }
    }

    /** Parse a string or numeric field from the JSON-like payload (e.g. "name"). */
    private String parseField(String json, String field) {
        // The quoted string form is tried first, matching exactly `"field":"` with no whitespace.
        // For example, `"name":"Ann"` gives Ann.
        String key = "\"" + field + "\":\"";
        int i = json.indexOf(key);
        if (i >= 0) {
            int start = i + key.length();
            int end = json.indexOf("\"", start);
            return end > start ? json.substring(start, end) : "";
        }
        // Try numeric
        key = "\"" + field + "\":";
        i = json.indexOf(key);
        if (i >= 0) {
            int start = i + key.length();
            int end = start;
            while (end < json.length() && (Character.isDigit(json.charAt(end)) || json.charAt(end) == '-')) end++;
            return end > start ? json.substring(start, end) : "";
        }
        return "";
    }

    // ==================== RESET ====================

    public void clearLicense() {
        // This removes the persisted key, so the next start also reports NONE.
        prefs.remove(KEY_LICENSE);
        licensed = false;
        status = LicenseStatus.NONE;
        licenseeName = null;
        keyMajorVersion = -1;
    }
}
