/*
 * Exercises the server tab of the library view against the stub API: the sort and genre bar that
 * reloads the feed, the promo card below the last row, debounced search that ignores answers
 * arriving after the query has changed, and the error text whose tap retries. Each test first
 * switches tabs with a tap on the tab bar's right part, then waits for the feed and the sort bar
 * to fill.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;

import app.music.ApiClient;
import app.music.Song;
import ru.brivonor.music.AppTest;
import ru.brivonor.music.MainActivity;

public class ServerTabTest extends AppTest {
    private MainActivity activity;
    private LibraryView home;

    /** Launches and taps "Волна Звука" in the tab bar. */
    private void openServerTab() {
        activity = launch();
        home = activity.home;
        tap(home.tabBar, home.tabBar.getWidth() * 0.75f, home.tabBar.getHeight() / 2f);
        assertEquals(1, home.tab);
    }

    private List<String> titles() {
        List<String> out = new ArrayList<>();
        for (Song s : home.getList().getSongs()) out.add(s.title);
        return out;
    }

    /**
     * Finds the centre of sort item index by summing the earlier items' widths and spacings after
     * the padding; for index 1 that is padding + w0 + spacing + w1 / 2. The assert fails fast if
     * the item lies past the bar's visible width.
     */
    private void tapSort(int index) {
        layout(activity);
        TabBar bar = home.sortSpinner;
        float x = bar.itemPadding;
        for (int i = 0; i < index; i++) x += bar.measureItem(i) + bar.itemSpacing;
        x += bar.measureItem(index) / 2;
        assertTrue(x < bar.getWidth());
        tap(bar, x, bar.getHeight() / 2f);
    }

    @Test
    public void feedBySortAndGenreWithThePromoCardBelow() {
        openServerTab();
        waitFor(() -> home.sortSpinner.getItems().size() == 6 && titles().size() == 8);
        // The first two entries are sort orders and the remaining four are genres, so index 5
        // picks the last genre.
        assertEquals(Arrays.asList("Новое", "Популярное", "Классика", "Рок", "Электроника", "Джаз"), home.sortSpinner.getItems());
        assertEquals(Arrays.asList("Кофе и дождь", "Neon Rain", "Песня \"Ветер\""), titles().subList(0, 3));
        assertEquals("8 композиций · композиторы ТихаяГавань", home.statusBar.text);
        // The promo card below the last row opens a store, here the download page.
        layout(activity);
        // Twenty pixels below the eighth row is the promo card; with no store package installed
        // the tap opens the download page in its place.
        tap(home.getList(), 500, 8 * home.getList().rowHeight + 20);
        assertEquals("https://music.example/download.html", shadowOf(activity).getNextStartedActivity().getDataString());

        tapSort(1);
        waitFor(() -> titles().size() == 8);
        assertEquals(Arrays.asList("Midnight Drive", "Последний трамвай", "Вальс у реки"), titles().subList(0, 3));

        tapSort(5);
        waitFor(() -> titles().size() == 2);
        assertEquals(Arrays.asList("Кофе и дождь", "Blue Hour"), titles());
    }

    @Test
    public void searchWaitsForAPauseAndDropsStaleResults() {
        openServerTab();
        waitFor(() -> titles().size() == 8);
        home.searchField.setText("тр");
        // Each edit within 300 ms restarts the wait, so after 600 ms of typing the feed is still
        // unchanged; the search fires between 300 and 450 ms after the last edit.
        idleFor(300);
        home.searchField.setText("drive");
        idleFor(300);
        assertEquals(8, titles().size());
        idleFor(150);
        waitFor(() -> titles().equals(Arrays.asList("Midnight Drive")));

        // A slow search is overtaken by the feed once the field is cleared.
        api.searchDelayMs = 700;
        home.searchField.setText("трамвай");
        // After 450 ms the slow search is already running, so the field is cleared while it is
        // still in flight.
        idleFor(450);
        home.searchField.setText("");
        idleFor(450);
        waitFor(() -> titles().size() == 8);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ApiClient.executor;
        // Waiting until the API pool is idle ensures that the slow answer has arrived and is
        // queued on the main thread.
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        waitFor(() -> true); // delivers the slow search's answer
        assertEquals(8, titles().size());
        // The late answer must neither replace the feed nor leave a loading state behind.
        assertEquals("", home.loadState);
    }

    @Test
    public void serverErrorShowsRetryTextAndATapOnTheEmptyListRetries() {
        // Failing many requests in a row keeps both the feed and the sort bar requests failing
        // until the test switches failures off.
        api.failNext(1000);
        openServerTab();
        waitFor(() -> home.loadState.equals("error"));
        assertEquals("Нет связи с сервером.\nНажмите, чтобы повторить", home.getList().getEmpty());
        assertTrue(home.getList().getSongs().isEmpty());
        api.failNext(0);
        layout(activity);
        tap(home.getList(), 300, 300);
        // One tap on the empty list must reload both the feed and the sort items.
        waitFor(() -> titles().size() == 8 && home.sortSpinner.getItems().size() == 6);
    }
}
