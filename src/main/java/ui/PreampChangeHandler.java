/*
 * Connects the header and the preamp slider of one EqualizerPanel to that panel's shared eq state
 * and its close callback.
 */
package ui;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Two roles: invoke() is the header's back action and calls onClose, and invoke(value, commit)
 * handles preamp slider changes.
 */
public final class PreampChangeHandler implements Function0, Function2 {
    public final EqualizerPanel panel;

    public PreampChangeHandler(EqualizerPanel equalizerPanel) {
        super();
        this.panel = equalizerPanel;
    }

    @Override
    public Object invoke() {
        // With no onClose set, the back action does nothing.
        Function0 onClose = this.panel.onClose;
        if(onClose != null) {
            onClose.invoke();
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object value, Object commit) {
        float preamp = (Float) value;
        boolean commitChange = (Boolean) commit;
        EqualizerPanel equalizerPanel = this.panel;
        // preamp is written before the label is built, because gainLabel reads eq.preamp. The
        // caption then refreshes, and the engine commits only when the slider reports a final
        // change.
        equalizerPanel.eq.preamp = preamp;
        String label = equalizerPanel.gainLabel();
        ToggleRow gainRow = equalizerPanel.gainRow;
        gainRow.setSub(label);
        gainRow.invalidate();
        equalizerPanel.applyEq(commitChange);
        return Unit.INSTANCE;
    }
}
