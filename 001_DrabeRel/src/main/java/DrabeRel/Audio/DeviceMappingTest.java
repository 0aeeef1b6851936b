/*
 * Checks from the command line that PortAudioOutput's device enumeration is self-consistent.
 * Global indices must match their positions, the per-host-API listings must together cover every
 * device exactly once and agree with direct index lookups, and OutputConfigPane.deviceKey must
 * give every device a distinct key even where device names repeat. Every check goes through check,
 * which prints PASS or FAIL and feeds the shared static failures counter. That counter picks the
 * final exit status: 0 when all checks pass, 1 otherwise, and 2 when PortAudio cannot be
 * initialised at all.
 */
package DrabeRel.Audio;

import DrabeRel.Config.OutputConfigPane;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Command-line exercise of the PortAudio enumeration contracts, so they
 *  can be verified without the UI. Plays nothing.
 *  <pre>  java DrabeRel.Audio.DeviceMappingTest</pre> */
public final class DeviceMappingTest {

  private DeviceMappingTest() {
  }

  /**
   * Only check increments this, and the last line of main turns it into the process exit code.
   */
  private static int failures = 0;

  private static void check(String what, boolean ok) {
    System.out.println((ok ? "  PASS: " : "  FAIL: ") + what);
    if (!ok) {
      failures++;
    }
  }

  public static void main(String[] args) {
    PortAudioOutput pa = new PortAudioOutput();
    // Exit status 2 keeps an unavailable audio backend apart from a real check failure, which
    // exits with 1.
    if (pa == null || !pa.isInitialized()) {
      System.out.println("PortAudio unavailable: " + PortAudioOutput.getStatusMessage());
      System.exit(2);
    }
    int total = pa.getDeviceCount();
    int apis = pa.getHostApiCount();
    System.out.println("-- " + total + " devices across " + apis + " host APIs --");

    // 1. getDeviceInfo(i).index must equal i.
    int mismatches = 0;
    for (int i = 0; i < total; i++) {
      PortAudioOutput.DeviceInfo d = pa.getDeviceInfo(i);
      // A null lookup counts as a mismatch just like a wrong index.
      if (d == null || d.index != i) {
        mismatches++;
      }
    }
    check("every device reports its own global index (" + mismatches + " bad)",
        mismatches == 0);

    // 2. Enumerating per host API must cover every device exactly once.
    List<PortAudioOutput.DeviceInfo> viaApis = new ArrayList<>();
    for (int a = 0; a < apis; a++) {
      viaApis.addAll(pa.listDevicesForHostApi(a));
    }
    // Equal counts alone prove little, because one device listed twice and another left out would
    // still balance; the per-index tally below catches that.
    check("per-API enumeration yields the same count: "
        + viaApis.size() + " vs " + total, viaApis.size() == total);

    Map<Integer, Integer> seen = new HashMap<>();
    for (PortAudioOutput.DeviceInfo d : viaApis) {
      // Tallies occurrences per global index; for example, index 3 listed under two APIs ends with
      // a count of 2 and adds one to dupes.
      seen.merge(d.index, 1, Integer::sum);
    }
    int dupes = 0;
    int missing = 0;
    for (int i = 0; i < total; i++) {
      // An index that no API listed is absent from the map and defaults to 0, so it is counted as
      // missing.
      int n = seen.getOrDefault(i, 0);
      if (n == 0) {
        missing++;
      } else if (n > 1) {
        dupes++;
      }
    }
    check("no device appears twice across the APIs (" + dupes + ")", dupes == 0);
    check("no device is missed (" + missing + ")", missing == 0);

    //    Each listed device must agree with a direct lookup of its index.
    int infoMismatch = 0;
    for (PortAudioOutput.DeviceInfo d : viaApis) {
      PortAudioOutput.DeviceInfo direct = pa.getDeviceInfo(d.index);
      if (direct == null || !direct.name.equals(d.name)
          || direct.maxOutputChannels != d.maxOutputChannels
          || direct.maxInputChannels != d.maxInputChannels
          || direct.hostApi != d.hostApi
          || Math.abs(direct.defaultSampleRate - d.defaultSampleRate) > 0.5) {
        infoMismatch++;
        System.out.println("     mismatch at #" + d.index
            + ": list=" + d.name + " " + d.maxOutputChannels + "ch"
            + "  direct=" + (direct == null ? "null" : direct.name + " "
            + direct.maxOutputChannels + "ch"));
      }
    }
    check("name and channel/rate info agree for all "
        + viaApis.size() + " devices", infoMismatch == 0);

    int apiMismatch = 0;
    for (int a = 0; a < apis; a++) {
      // Lists each API again rather than reusing viaApis, since that flat list no longer records
      // which API returned each entry.
      for (PortAudioOutput.DeviceInfo d : pa.listDevicesForHostApi(a)) {
        if (d.hostApi != a) {
          apiMismatch++;
        }
      }
    }
    check("every device belongs to the API that listed it (" + apiMismatch + ")",
        apiMismatch == 0);

    System.out.println();
    System.out.println("-- names are not identities --");

    //    Count names shared by several devices within one API.
    int dupNames = 0;
    for (int a = 0; a < apis; a++) {
      // A fresh map per API means a name shared across different APIs is not counted; this section
      // only reports and never calls check.
      Map<String, Integer> byName = new HashMap<>();
      for (PortAudioOutput.DeviceInfo d : pa.listDevicesForHostApi(a)) {
        byName.merge(d.name, 1, Integer::sum);
      }
      for (Map.Entry<String, Integer> e : byName.entrySet()) {
        if (e.getValue() > 1) {
          dupNames++;
          PortAudioOutput.HostApiInfo api = pa.getHostApiInfo(a);
          System.out.println("     "
              + (api != null ? api.name : a) + ": \""
              + e.getKey() + "\" x" + e.getValue());
        }
      }
    }
    System.out.println("     " + dupNames + " duplicated names (this is normal hardware)");

    //    Since names are not unique, the KEY the picker persists must
    //    distinguish every single device.
    Map<String, Integer> keys = new HashMap<>();
    for (PortAudioOutput.DeviceInfo d : viaApis) {
      keys.merge(OutputConfigPane.deviceKey(d), 1, Integer::sum);
    }
    int dupKeys = 0;
    // Counts keys that collide, not devices, so three devices sharing one key still add just 1.
    for (int n : keys.values()) {
      if (n > 1) {
        dupKeys++;
      }
    }
    check("the key the picker saves IS unique across all devices ("
        + dupKeys + " collisions)", dupKeys == 0);

    System.out.println();
    System.out.println("-- what an output picker may offer --");

    //    Capture-only devices enumerate fine but cannot supply a playback
    //    stream, so they must be excluded.
    int zeroOut = 0;
    int offered = 0;
    for (PortAudioOutput.DeviceInfo d : viaApis) {
      // A device with zero or fewer output channels is capture-only.
      if (d.maxOutputChannels <= 0) {
        zeroOut++;
      } else {
        offered++;
      }
    }
    System.out.println("     " + offered + " output-capable, " + zeroOut + " capture-only");
    // Fails on a machine with no capture-only devices, because the exclusion rule then has nothing
    // to be tested against.
    check("there ARE capture-only devices to exclude (else this proves nothing)",
        zeroOut > 0);

    System.out.println();
    System.out.println("=== " + (failures == 0 ? "ALL PASSED" : failures + " FAILED") + " ===");
    System.exit(failures == 0 ? 0 : 1);
  }
}
