/*
 * Adapts a ComposerScreen into a Consumer whose kind selects the action. Kind 0 takes a tapped
 * track index, replaces the Engine queue with the screen's track list starting at that index, and
 * opens the player if that callback is set. Any other kind receives a loaded ComposerProfile, or
 * null on failure. It fills the profile card and track list, or shows a retry message.
 */
package ui;

import app.music.ComposerProfile;
import kotlin.jvm.functions.Function0;
import java.util.function.Consumer;
import ru.brivonor.music.Engine;

/** Callback adapter: track taps and profile loading for the composer screen. */
public final class SongsCallback implements Consumer {
    public final int kind;
    public final ComposerScreen owner;

    public SongsCallback(ComposerScreen owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void accept(final Object p) {
        switch (kind) {
            case 0: {
                // The cast unboxes the argument, so a null index throws.
                final int index = (Integer) p;
                Engine.INSTANCE.setQueue(this.owner.trackList.getSongs(), index, true);
                final Function0 action = this.owner.onOpenPlayer;
                if (action != null) action.invoke();
                break;
            }
            default: {
                final ComposerProfile profile = (ComposerProfile) p;
                if (profile == null) {
                    this.owner.trackList.setEmpty("Нет связи с сервером.\nНажмите, чтобы повторить");
                } else {
                    final ProfileCard card = this.owner.profileCard;
                    card.profile = profile;
                    card.titleLayout = null;
                    card.requestLayout();
                    card.invalidate();
                    this.owner.trackList.setSongs(profile.songs);
                    this.owner.trackList.setEmpty("Треков пока нет");
                }
                break;
            }
        }
    }
}
