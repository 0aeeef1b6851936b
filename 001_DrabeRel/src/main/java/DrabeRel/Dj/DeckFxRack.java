package DrabeRel.Dj;

import FensaLix.PcmInsert;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An ORDERED RACK of insert stages running as ONE PcmInsert.
 *
 * process() hands each stage the buffer the PREVIOUS stage returned, which is
 * the whole point of an insert chain. The rack adds no audio processing of its
 * own.
 *
 * THREAD MODEL. The list is a CopyOnWriteArrayList, so add/remove never mutate
 * the list under a process() call that is iterating it.
 *
 * BYPASS. The rack reports bypassed when no stage is live, so an empty rack
 * can be skipped entirely. A stage that is bypassed, or that throws, is passed
 * over -- one broken stage must not take the rack or the audio with it.
 */
public final class DeckFxRack implements PcmInsert {

    private final List<PcmInsert> stages = new CopyOnWriteArrayList<>();

    public void add(PcmInsert stage) {
        if (stage != null) stages.add(stage);
    }

    public void remove(PcmInsert stage) {
        if (stage != null) stages.remove(stage);
    }

    public int size() { return stages.size(); }

    /** Snapshot of the stages, in run order. */
    public List<PcmInsert> stages() { return List.copyOf(stages); }

    @Override
    public boolean isBypassed() {
        // Bypassed only when no stage is live.
        for (PcmInsert s : stages) if (s != null && !s.isBypassed()) return false;
        // An empty rack is bypassed.
        return true;
    }

    @Override
    public byte[] process(byte[] pcm, int offset, int length) {
        byte[] buf = pcm;
        for (PcmInsert s : stages) {
            if (s == null || s.isBypassed()) continue;
            try {
                byte[] out = s.process(buf, offset, length);
                // A null return keeps the previous buffer, so the next stage still receives audio.
                if (out != null) buf = out;
            } catch (Throwable t) {
                // Never drop a buffer: carry on with the buffer as it stood
                // and let the remaining stages run.
                warnOnce(s, t);
            }
        }
        return buf;
    }

    /**
     * Keyed by class name, so two failing stages of the same class are logged once between them.
     */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    private void warnOnce(PcmInsert s, Throwable t) {
        String key = s.getClass().getName();
        if (warned.add(key)) {
            System.err.println("[DeckFxRack] stage " + key
                    + " threw; bypassed for this buffer and every future one it fails on (logged once) -- " + t);
        }
    }
}
