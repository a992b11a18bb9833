/*
 * Opens the equalizer panel from the home header and edits it the way a user would: the enable
 * toggle, a preset tab, the adaptive gain row, the preamp slider and a drag on the first band of
 * the graph. Each edit is checked against the engine's equalizer at once, then the engine is
 * restarted to show that the last state was written to equalizer.dat and read back. The engine is
 * first set to a flat, disabled equalizer so that the results do not depend on earlier tests.
 */
package ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import app.music.Equalizer;
import ru.brivonor.music.AppTest;
import ru.brivonor.music.Engine;
import ru.brivonor.music.MainActivity;

public class EqualizerTest extends AppTest {
    @Test
    public void equalizerEditsReachTheEngineAndSurviveARestart() throws Exception {
        restartEngine();
        Engine.INSTANCE.setEq(new Equalizer(false, new float[10], false, 0f), false);
        MainActivity activity = launch();
        EqualizerHeader header = activity.home.headerView;
        tap(header, header.leftRect.centerX(), header.leftRect.centerY());
        EqualizerPanel panel = (EqualizerPanel) activity.screens.get(0);
        layout(activity);
        // The panel's children are picked by position, so reordering them in the panel breaks
        // these casts.
        ToggleRow enable = (ToggleRow) panel.getChildAt(1);
        TabBar presets = (TabBar) panel.getChildAt(2);
        Slider preamp = (Slider) panel.getChildAt(5);

        tap(enable, 10, 10);
        assertTrue(Engine.INSTANCE.eq().enabled);

        List<String> tabs = new ArrayList<>(List.of("Сброс"));
        tabs.addAll(Arrays.asList(Engine.INSTANCE.getPresets()));
        assertEquals(tabs, presets.items);
        // Tab 0 is the reset tab, so the centre of tab 1 is the padding, the full width of tab 0,
        // the spacing and half of tab 1; it holds the engine's preset 0.
        float popX = presets.itemPadding + presets.measureItem(0) + presets.itemSpacing + presets.measureItem(1) / 2;
        tap(presets, popX, presets.getHeight() / 2f);
        float[] pop = Engine.INSTANCE.presetGains(0);
        assertArrayEquals(pop, Engine.INSTANCE.eq().bands, 0f);

        tap(panel.gainRow, 10, 10);
        assertTrue(Engine.INSTANCE.eq().adaptive);

        float usable = preamp.getWidth() - 2 * preamp.padding;
        // A tap at 30% of the slider's usable track is expected to set +3.5 dB, shown with a
        // decimal comma.
        tap(preamp, preamp.padding + usable * 0.3f, preamp.getHeight() / 2f);
        assertEquals("+3,5 дБ", panel.gainRow.sub);
        assertEquals(3.5f, Engine.INSTANCE.eq().preamp, 0f);

        BandGraphView graph = panel.graph;
        // Ten bands share the graph's inner width, so usable / 20 is the centre of the first
        // band's column.
        float band0 = graph.leftPadding + (graph.getWidth() - 2 * graph.leftPadding) / 20;
        touch(graph, MotionEvent.ACTION_DOWN, band0, graph.getHeight() / 2f);
        // Dragging to the top edge raises only band 0, to its top value of 12 dB.
        touch(graph, MotionEvent.ACTION_MOVE, band0, 0);
        touch(graph, MotionEvent.ACTION_UP, band0, 0);
        pop[0] = 12f;
        assertArrayEquals(pop, Engine.INSTANCE.eq().bands, 0f);

        // A new process: the engine reads back what the last commit saved in the files dir.
        assertTrue(new File(app.getFilesDir(), "equalizer.dat").isFile());
        // The equalizer in memory is reset before the restart, so values that match afterwards can
        // only have come from the saved file.
        Engine.INSTANCE.setEq(new Equalizer(false, new float[10], false, 0f), false);
        restartEngine();
        Equalizer kept = Engine.INSTANCE.eq();
        assertTrue(kept.enabled && kept.adaptive);
        assertEquals(3.5f, kept.preamp, 0f);
        assertArrayEquals(pop, kept.bands, 0f);

        // The reset tab sets all ten bands back to zero.
        tap(presets, presets.itemPadding + presets.measureItem(0) / 2, presets.getHeight() / 2f);
        assertArrayEquals(new float[10], Engine.INSTANCE.eq().bands, 0f);
    }
}
