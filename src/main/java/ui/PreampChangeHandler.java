package ui;

/**
 * Two roles: a() is the header's back action and calls onClose, and b() handles preamp slider
 * changes.
 */
public final class PreampChangeHandler implements f.a_2, f.c_2 {
    public final EqualizerPanel panel;

    public PreampChangeHandler(EqualizerPanel equalizerPanel) {
        super();
        this.panel = equalizerPanel;
    }

    @Override
    public Object a() {
        f.a_2 onClose = this.panel.onClose;
        if(onClose != null) {
            onClose.a();
        }
        return a.d_2.c;
    }

    @Override
    public Object b(Object value, Object commit) {
        float preamp = (Float) value;
        // The commit flag is handed to applyEq unchanged.
        boolean commitChange = (Boolean) commit;
        EqualizerPanel equalizerPanel = this.panel;
        equalizerPanel.eq.preampDb = preamp;
        // The label is refreshed before the engine is updated, so it shows the new gain.
        String label = equalizerPanel.gainLabel();
        ToggleRow gainRow = equalizerPanel.gainRow;
        gainRow.setSub(label);
        gainRow.invalidate();
        equalizerPanel.applyEq(commitChange);
        return a.d_2.c;
    }
}
