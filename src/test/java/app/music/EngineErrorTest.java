/*
 * Checks what happens when a queued track's file is missing. The engine toasts a failure that
 * names the track, later ticks do not repeat that toast, and a new play attempt through nToggle
 * toasts once more.
 */
package app.music;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.brivonor.music.AppTest;
import ru.brivonor.music.Engine;

public class EngineErrorTest extends AppTest {
    @Test
    public void aMissingTrackToastsTheEngineMessageOncePerFailure() {
        launch();
        tick();
        String missing = new File(app.getCacheDir(), "missing.mp3").getPath();
        Engine.INSTANCE.setQueue(List.of(new Song(missing, "Пропавшая", "", "", "", "9", 60000, "", false, "")), 0, true);
        tick();
        assertEquals("Не удалось воспроизвести «Пропавшая»", ShadowToast.getTextOfLatestToast());
        tick();
        tick();
        // Two extra ticks after the first toast still leave the count at one, so a single failure
        // is reported once and not on every tick.
        assertEquals(1, ShadowToast.shownToastCount());
        Engine.INSTANCE.nToggle();
        tick();
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
