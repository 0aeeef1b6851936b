/*
 * Checks that a rotation of three singers, saved by one RotationEngine, is read back by a second
 * engine in the same order, with the last entry's index and the current round kept. A temporary
 * data home is set first so the saved state lands in a throwaway directory.
 */
package DrabeRel.XML;

import static org.junit.jupiter.api.Assertions.assertEquals;

import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationEntry;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XMLParserTest {

    @BeforeAll
    static void dataHome() throws Exception {
        // Set only when unset, so a data home chosen earlier in the same JVM is kept and both the
        // save and the reload use it.
        if (System.getProperty("qup.dataHome") == null)
            System.setProperty("qup.dataHome", Files.createTempDirectory("qup-xml").toString());
    }

    /** The rotation is saved as XML and a restarted engine loads it back in the same order. */
    @Test
    void theRotationSurvivesARestart() {
        RotationEngine re = new RotationEngine(false, null);
        re.addSingerToRotation("Ann", "h1");
        re.addSingerToRotation("Bob", "h2");
        re.addSingerToRotation("Cy", "h3");
        re.saveRotationEngineState();

        // Built with true, unlike the first engine, so it reads back the state just saved.
        RotationEngine back = new RotationEngine(true, null);
        List<String> names = new ArrayList<>();
        for (RotationEntry e : back.getSingerNamesList()) names.add(e.getSingerName());
        assertEquals(List.of("Ann", "Bob", "Cy"), names);
        // Indexes count from 1 here: the third singer added reads back as 3.
        assertEquals(3, back.getRotationEntry("h3").rotationEntryIndex);
        assertEquals(re.getCurrentRotationRound(), back.getCurrentRotationRound());
    }
}
