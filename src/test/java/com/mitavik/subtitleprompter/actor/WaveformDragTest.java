package com.mitavik.subtitleprompter.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WaveformDragTest {
    @Test public void dragsPastTheThresholdSeekAgainstTheDirectionDownToZero() {
        WaveformDrag drag = new WaveformDrag();
        drag.begin(20, 50, 100, 50, "a");
        assertFalse(drag.move(55, 6));
        assertEquals(20, drag.target, 0);
        assertTrue(drag.move(60, 6));
        assertEquals(15, drag.target, 1e-9);
        drag.move(40, 6);
        assertEquals(25, drag.target, 1e-9);
        drag.move(200, 6);
        assertEquals(0, drag.target, 0);
    }

    @Test public void aTapIsNoDrag() {
        WaveformDrag drag = new WaveformDrag();
        drag.begin(20, 50, 100, 50, "a");
        drag.move(52, 6);
        drag.end(1000);
        assertTrue(Double.isNaN(drag.target));
        assertTrue(Double.isNaN(drag.preview(20, 1100, 1100, false, "a")));
    }

    @Test public void thePreviewHoldsUntilPlaybackCatchesUpOrTimesOut() {
        WaveformDrag drag = dragged();
        assertEquals(15, drag.preview(20, 900, 1500, false, "a"), 1e-9);
        assertEquals(15.5, drag.preview(20, 900, 1500, true, "a"), 1e-9);
        assertEquals(15, drag.preview(15.2, 1100, 1500, false, "a"), 1e-9);
        assertEquals(15.1, drag.preview(15.1, 1100, 1500, false, "a"), 1e-9);
        assertTrue(Double.isNaN(drag.preview(20, 1100, 1500, false, "a")));

        assertTrue(Double.isNaN(dragged().preview(20, 900, 2801, false, "a")));
        assertTrue(Double.isNaN(dragged().preview(20, 900, 1100, false, "b")));
    }

    private static WaveformDrag dragged() {
        WaveformDrag drag = new WaveformDrag();
        drag.begin(20, 50, 100, 50, "a");
        drag.move(60, 6);
        drag.end(1000);
        return drag;
    }
}
