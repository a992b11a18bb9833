/*
 * Equalizer settings screen built over the engine's eq object, which every control edits in place.
 * Rows are stacked vertically: back header, enable toggle, preset tabs, the band graph, the
 * loudness gain toggle and a preamp slider. Controls report to EqualizerActionHandler or
 * PreampChangeHandler. These handlers update eq and call applyEq, with commit false for live
 * changes such as drags and true for final ones.
 */
package ui;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.music.Equalizer;
import ru.brivonor.music.Engine;
import ru.brivonor.music.MainActivity;
import kotlin.collections.EmptyList;
import kotlin.collections.CollectionsKt;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;

public final class EqualizerPanel extends LinearLayout {
    public final Equalizer eq;
    public final BackHeader header;
    public final BandGraphView graph;
    public final ToggleRow gainRow;
    public Function0 onClose;

    public EqualizerPanel(MainActivity mainActivity) {
        super(mainActivity);
        Engine engine = Engine.INSTANCE;
        this.eq = engine.eq();
        // The header's back action goes through PreampChangeHandler.invoke(), which calls onClose.
        BackHeader backHeader = new BackHeader(mainActivity, "Эквалайзер", new PreampChangeHandler(this));

        this.header = backHeader;
        ToggleRow enableRow = new ToggleRow(mainActivity, "Эквалайзер", "Включить обработку звука");

        TabBar presetTabs = new TabBar(mainActivity);

        this.graph = new BandGraphView(this, mainActivity);
        this.gainRow = new ToggleRow(mainActivity, "Усиление громкости", "");
        Slider preampSlider = new Slider(mainActivity);

        this.setOrientation(LinearLayout.VERTICAL);
        this.setBackgroundColor(-15593450);
        this.addView(backHeader);
        this.addView(enableRow);
        this.addView(presetTabs);
        // The graph has a fixed height of 300 dp, converted to px with PaintUtils.density.
        this.addView(this.graph, new LinearLayout.LayoutParams(-1, ((int)(300.0f * PaintUtils.density))));
        this.addView(this.gainRow);
        this.addView(preampSlider);
        enableRow.setOn(this.eq.enabled);
        enableRow.setOnToggle(new EqualizerActionHandler(this, 0));

        List resetItem = Collections.singletonList("Сброс");

        String[] presets = engine.getPresets();
        int presetCount = presets.length;
        // Tabs are the reset entry followed by the engine's presets, so tab i maps to preset i - 1
        // in EqualizerActionHandler. Empty and single-preset arrays take their own list forms, but
        // the resulting sequence is the same.
        List items = CollectionsKt.plus(resetItem, (presetCount == 0 ? EmptyList.INSTANCE : (presetCount == 1 ? Collections.singletonList(presets[0]) : new ArrayList<>(ArraysKt.asList(presets)))));

        presetTabs.setItems(items);
        presetTabs.setOnSelect(new EqualizerActionHandler(this, 1));
        this.gainRow.setOn(this.eq.adaptive);
        // The toggle row's caption shows the preamp value; PreampChangeHandler refreshes it when
        // the slider moves.
        this.gainRow.setSub(this.gainLabel());
        this.gainRow.setOnToggle(new EqualizerActionHandler(this, 2));
        preampSlider.setMax(12.0f);
        // The slider tops out at 12 and starts at the saved eq.preamp.
        preampSlider.setValue(this.eq.preamp);
        preampSlider.setOnChange(new PreampChangeHandler(this));
    }

    public final void applyEq(boolean commit) {
        Engine engine = Engine.INSTANCE;
        // The whole eq object goes to the engine on each call, so callers change eq first and then
        // call this.
        engine.setEq(this.eq, commit);
    }

    public final float getInsetTop() {
        return this.header.getInsetTop();
    }

    public final Function0 getOnClose() {
        return this.onClose;
    }

    // Formats the preamp gain as "+x,y дБ".
    public final String gainLabel() {
        StringBuilder label = new StringBuilder();

        label.append("+");
        // Locale.US gives a dot that is then swapped for a comma, so the text is the same in any
        // device locale. Example: a preamp of 3.0 gives "+3,0 дБ".
        String gain = (String.format(Locale.US, "%.1f", Arrays.copyOf(new Object[]{this.eq.preamp}, 1))).replace('.', ',');
        label.append(gain);
        label.append(" дБ");
        return label.toString();
    }

    public final void setInsetTop(float top) {
        this.header.setInsetTop(top);
        this.header.requestLayout();
    }

    public final void setOnClose(Function0 onClose) {
        this.onClose = onClose;
    }
}
