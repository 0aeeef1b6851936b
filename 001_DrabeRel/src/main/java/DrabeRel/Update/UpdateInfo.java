/*
 * Plain holder for one available update: version, date, critical flag, download page link and
 * release notes, each defaulting to empty.
 */
package DrabeRel.Update;

import java.util.ArrayList;
import java.util.List;

/** An update descriptor. */
public class UpdateInfo {
    public String version = "";
    public String date = "";
    public boolean critical = false;
    public String downloadPageUrl = "";
    public final List<String> notes = new ArrayList<String>();
}
