/*
 * One Consumer type serves three EqualizerPanel controls, and kind chooses the action: 0 toggles
 * eq.enabled, 1 applies a preset tab selection, and any other value toggles eq.adaptive. Each
 * action edits the panel's eq and commits it with applyEq(true). The first two also redraw the
 * band graph, because enabled sets its opacity and presets move its points.
 */
package ui;

import ru.brivonor.music.Engine;
import kotlin.collections.ArraysKt;
import java.util.function.Consumer;

public final class EqualizerActionHandler implements Consumer {
    public final int kind;
    public final EqualizerPanel panel;

    public EqualizerActionHandler(EqualizerPanel panel, int kind) {
        this.kind = kind;
        this.panel = panel;
    }

    @Override
    public final void accept(Object value) {
        switch(this.kind) {
            case 0: {
                boolean enabled = (Boolean) value;
                EqualizerPanel equalizerPanel = this.panel;
                equalizerPanel.eq.enabled = enabled;
                equalizerPanel.applyEq(true);
                equalizerPanel.graph.invalidate();
                return;
            }
            case 1: {
                int preset = (Integer) value;
                // Item 0 is the reset entry; the others map to the engine's presets.
                float[] gains = preset == 0 ? new float[10] : Engine.INSTANCE.presetGains(preset - 1);
                EqualizerPanel equalizerPanel = this.panel;
                // Copies all of gains into bands from index 0; the zero-filled ten-element array
                // resets every band to 0 dB.
                ArraysKt.copyInto(gains, equalizerPanel.eq.bands, 0, 0, gains.length);
                equalizerPanel.applyEq(true);
                equalizerPanel.graph.invalidate();
                return;
            }
            default: {
                boolean loudnessOn = (Boolean) value;
                EqualizerPanel equalizerPanel = this.panel;
                equalizerPanel.eq.adaptive = loudnessOn;
                equalizerPanel.applyEq(true);
            }
        }
    }
}
