/*
 * Adapts a ComposerScreen into a no-argument Kotlin function whose kind selects one action. Kind 0
 * runs the owner's onClose, kind 1 runs onOpenPlayer, and any other kind calls loadTracks. An
 * unset callback makes the call do nothing.
 */
package ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Callback adapter: owner method references -> UI actions. */
public final class ActionCallback implements Function0 {
    public final int kind;
    public final ComposerScreen owner;

    public ActionCallback(ComposerScreen owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0: {
                final Function0 action = this.owner.onClose;
                if (action != null) action.invoke();
                break;
            }
            case 1: {
                final Function0 action = this.owner.onOpenPlayer;
                if (action != null) action.invoke();
                break;
            }
            default: {
                this.owner.loadTracks();
                break;
            }
        }
        // Kotlin Function0 callers expect a Unit result, so every kind returns Unit.INSTANCE.
        return Unit.INSTANCE;
    }
}
