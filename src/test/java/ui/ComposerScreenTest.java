package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.music.AlbumArtCache;
import app.music.Song;
import ru.brivonor.music.AppTest;
import ru.brivonor.music.Engine;
import ru.brivonor.music.MainActivity;

public class ComposerScreenTest extends AppTest {
    /** The texts a view draws, in order. */
    static List<String> drawnTexts(android.view.View view) {
        List<String> texts = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void longTapOnServerSongOpensComposerThatPlaysAndLinksToStore() {
        MainActivity activity = launch();
        LibraryView home = activity.home;
        tap(home.tabBar, 1000, 20);
        SongList feed = home.getList();
        waitFor(() -> feed.getSongs().size() == 8);
        layout(activity);
        assertEquals("c1", feed.getSongs().get(2).composerId);
        tap(feed, 300, feed.rowHeight * 2.5f, 1000);

        ComposerScreen screen = (ComposerScreen) activity.screens.get(activity.screens.size() - 1);
        assertEquals("c1", screen.composerId);
        TrackCard card = screen.trackCard;
        waitFor(() -> card.track != null);
        layout(activity);
        List<String> texts = drawnTexts(card);
        assertTrue(texts.toString(), texts.contains("Анна Лебедева"));
        assertTrue(texts.toString(), texts.contains("3 трека · 315 прослушиваний"));
        assertEquals("Пишет музыку для фортепиано и струнных.", card.titleLayout.getText().toString());
        waitFor(() -> AlbumArtCache.getCached(card.track.avatarUrl, (int) (72 * PaintUtils.density)) != null);
        List<String> titles = new ArrayList<>();
        for (Song s : screen.trackList.getSongs()) titles.add(s.title);
        assertEquals(List.of("Песня \"Ветер\"", "Утренний туман", "Вальс у реки"), titles);

        PackageInfo store = new PackageInfo();
        store.packageName = "com.brivonor.app";
        shadowOf(activity.getPackageManager()).installPackage(store);
        layout(activity);
        tap(card, card.actionRect.centerX(), card.actionRect.centerY());
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("https://v.music.example/u/c1", page.getDataString());
        assertEquals("com.brivonor.app", page.getPackage());

        tap(screen.trackList, 300, screen.trackList.rowHeight * 1.5f);
        assertEquals(screen.trackList.getSongs(), Engine.INSTANCE.getQueue());
        assertEquals(1, Engine.INSTANCE.state().index);
        assertTrue(activity.screens.get(activity.screens.size() - 1) instanceof PlayerView);
    }

    @Test
    public void failedLoadShowsRetryAndTapReloads() {
        MainActivity activity = launch();
        waitFor(() -> activity.home.getUpdate().getOffer() != null);
        api.failNext(1);
        activity.home.getOnComposer().invoke("c2", "Mikhail Orlov");
        ComposerScreen screen = (ComposerScreen) activity.screens.get(activity.screens.size() - 1);
        waitFor(() -> screen.trackList.getEmpty().startsWith("Нет связи"));
        layout(activity);
        tap(screen.trackList, 300, 300);
        assertEquals("Загружаю…", screen.trackList.getEmpty());
        waitFor(() -> screen.trackList.getSongs().size() == 3);
        assertEquals(389, screen.trackCard.track.playCount);
    }

    @Test
    public void pluralPicksTheRussianForm() {
        String[] forms = {"трек", "трека", "треков"};
        long[] counts = {1, 21, 101, 2, 4, 23, 0, 5, 11, 12, 14, 111, 112};
        String[] want = {"трек", "трек", "трек", "трека", "трека", "трека", "треков", "треков", "треков", "треков", "треков", "треков", "треков"};
        for (int i = 0; i < counts.length; i++) {
            assertEquals("count " + counts[i], want[i], TrackCard.plural(counts[i], forms[0], forms[1], forms[2]));
        }
    }
}
