package DrabeRel.Utils;

/**
 * What Unzip found in a karaoke zip: the audio file and its .cdg partner (names relative to the
 * folder they were unpacked into). A name is null when the zip held no such file.
 */
public class ZipMessage {
    /**
     * Package-private: set by code in this package, read elsewhere through the getters.
     */
    String mp3Name;
    String cdgName;
    String unzipToFolder;

    public String getMP3Name() {
        return mp3Name;
    }

    public String getCDGName() {
        return cdgName;
    }

    public String getUnzipToFolder() {
        return unzipToFolder;
    }
}
