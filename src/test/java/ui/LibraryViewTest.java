/*
 * Checks the local tab of the library view: which scanned media rows are listed, their order and
 * display fallbacks, and how the search field filters them and updates the status bar's count. The
 * pluralizing helper that builds that count is also checked on its own.
 */
package ui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.music.Song;
import ru.brivonor.music.AppTest;

public class LibraryViewTest extends AppTest {
    /**
     * Joins title and artist with "|" so that an empty artist still shows up as a trailing
     * separator.
     */
    private static List<String> rows(LibraryView home) {
        List<String> rows = new ArrayList<>();
        for (Song s : home.getList().getSongs()) rows.add(s.title + "|" + s.artist);
        return rows;
    }

    @Test
    public void libraryIsScannedSortedAndFilteredBySearch() {
        LibraryView home = launch().home;
        waitFor(() -> !home.getList().getSongs().isEmpty());
        // Music rows over 5 s only, sorted by title ignoring case; an empty title falls back to
        // the file name and MediaStore's "<unknown>" artist shows empty.
        assertEquals(List.of("Без названия.mp3|", "alpha song|Lumen", "Beta Waves|Lumen",
                "Зимний вечер|Квартет Север"), rows(home));
        assertEquals("4 композиции", home.statusBar.text);

        // The query is trimmed and matched case-insensitively against the artist as well as the
        // title.
        home.searchField.setText("  LUMEN ");
        assertEquals(List.of("alpha song|Lumen", "Beta Waves|Lumen"), rows(home));
        assertEquals("2 композиции", home.statusBar.text);
        home.searchField.setText("вечер");
        assertEquals(List.of("Зимний вечер|Квартет Север"), rows(home));
        assertEquals("1 композиция", home.statusBar.text);
        home.searchField.setText("nothing like it");
        assertEquals(List.of(), rows(home));
        assertEquals("Ничего не нашлось", home.getList().getEmpty());
        // Clearing the search brings back all four songs.
        home.searchField.setText("");
        assertEquals(4, home.getList().getSongs().size());
    }

    @Test
    public void trackCountsTakeTheRussianPluralForms() {
        // Numbers ending in 1 take the singular, except 11 and 111; numbers ending in 2 to 4 take
        // the second form, except 12 to 14; everything else, including 0, takes the genitive
        // plural.
        for (int n : new int[] {1, 21, 101}) assertEquals("композиция", LibraryView.pluralizeTrack(n));
        for (int n : new int[] {2, 4, 22, 104}) assertEquals("композиции", LibraryView.pluralizeTrack(n));
        for (int n : new int[] {0, 5, 11, 12, 14, 20, 111, 112}) assertEquals("композиций", LibraryView.pluralizeTrack(n));
    }
}
