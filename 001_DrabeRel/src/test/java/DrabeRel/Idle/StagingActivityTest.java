package DrabeRel.Idle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StagingActivityTest {

    /** Overlapping staging (karaoke queue and a DJ deck) stays busy until the last scope closes. */
    @Test
    void stagingIsActiveUntilEveryScopeCloses() {
        StagingActivity.Scope a = StagingActivity.enter();
        StagingActivity.Scope b = StagingActivity.enter();
        // Closing a twice counts once; b still keeps staging active.
        a.close();
        a.close();
        assertTrue(StagingActivity.active());
        b.close();
        assertFalse(StagingActivity.active());
    }
}
