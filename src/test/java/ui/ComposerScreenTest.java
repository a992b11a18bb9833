/*
 * Drives the composer screen from the home view and checks what its profile card draws, how its
 * track list plays, and how its action opens the composer's page in an installed store package. A
 * long tap on a server row or a direct call to the home view's composer callback pushes the
 * screen; a failed load leaves retry text in the empty list, and a tap on it reloads. The Russian
 * plural helper is checked on its own.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.music.AlbumArtCache;
import app.music.Song;
import ru.brivonor.music.AppTest;
import ru.brivonor.music.Engine;
import ru.brivonor.music.MainActivity;

public class ComposerScreenTest extends AppTest {
    /** The texts a view draws. */
    static List<String> drawnTexts(View view) {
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
        // An x of 1000 is meant to land on the server tab in the tab bar's right part.
        tap(home.tabBar, 1000, 20);
        SongList feed = home.getList();
        waitFor(() -> feed.getSongs().size() == 8);
        layout(activity);
        // The 1000 ms hold on the middle of the third row makes this a long tap, which opens the
        // composer screen instead of playing.
        tap(feed, 300, feed.rowHeight * 2.5f, 1000);

        ComposerScreen screen = (ComposerScreen) top(activity);
        ProfileCard card = screen.profileCard;
        waitFor(() -> card.profile != null);
        layout(activity);
        List<String> texts = drawnTexts(card);
        assertTrue(texts.toString(), texts.containsAll(List.of("Анна Лебедева", "3 трека · 315 прослушиваний")));
        assertEquals("Пишет музыку для фортепиано и струнных.", card.titleLayout.getText().toString());
        // The avatar is cached at 72 dp, so the lookup must use the same pixel size.
        waitFor(() -> AlbumArtCache.getCached(card.profile.avatarUrl, (int) (72 * PaintUtils.density)) != null);
        List<Song> songs = screen.trackList.getSongs();
        assertEquals("Песня \"Ветер\" Вальс у реки", songs.get(0).title + " " + songs.get(2).title);

        // With the store package installed, the action's intent is expected to name that package
        // as well as carry the composer's page URL.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.brivonor.app";
        shadowOf(activity.getPackageManager()).installPackage(store);
        layout(activity);
        tap(card, card.actionRect.centerX(), card.actionRect.centerY());
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("https://v.music.example/u/c1", page.getDataString());
        assertEquals("com.brivonor.app", page.getPackage());

        tap(screen.trackList, 300, screen.trackList.rowHeight * 1.5f);
        // Unlike the home list, the queue is only compared for equality here, not for identity.
        assertEquals(screen.trackList.getSongs(), Engine.INSTANCE.getQueue());
        assertEquals(1, Engine.INSTANCE.state().index);
        assertTrue(top(activity) instanceof PlayerView);
    }

    @Test
    public void failedLoadShowsRetryAndTapReloads() {
        MainActivity activity = launch();
        // Waiting for the update offer lets the startup requests finish, so the failure armed next
        // falls on the composer load.
        waitFor(() -> activity.home.getUpdate().getOffer() != null);
        api.failNext(1);
        activity.home.getOnComposer().invoke("c2", "Mikhail Orlov");
        ComposerScreen screen = (ComposerScreen) top(activity);
        waitFor(() -> screen.trackList.getEmpty().startsWith("Нет связи"));
        layout(activity);
        tap(screen.trackList, 300, 300);
        waitFor(() -> screen.trackList.getSongs().size() == 3);
        assertEquals(389, screen.profileCard.profile.playCount);
    }

    @Test
    public void pluralPicksTheRussianForm() {
        String forms = "";
        // Worked cases: 1, 21 and 101 take the first form; 2, 4 and 23 the second; 0, 5, 11, 12,
        // 14 and 111 the third, since the teens override a last digit of 1 to 4.
        for (long n : new long[] {1, 21, 101, 2, 4, 23, 0, 5, 11, 12, 14, 111}) forms += ProfileCard.plural(n, "1", "2", "5");
        assertEquals("111222555555", forms);
    }
}
