/*
 * Builds the music library screen as a vertical stack of header, tab bar, search field, sort
 * selector, status line, song list, update banner and mini player, and holds the state behind its
 * two tabs. Tab 0 lists audio on the device: checkPermission verifies read access and starts a
 * background TrackLoader, and updateLocalFilter narrows allSongs by the local query. Tab 1 shows
 * server songs: loadResults issues a search or list request through ApiClient, and
 * updateEmptyState renders remoteSongs and the status text. Each tab keeps its own query, which
 * selectTab restores into the shared search field.
 */
package ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.music.ApiClient;
import app.music.RequestParams;
import app.music.ResultCallback;
import app.music.SearchRequest;
import app.music.Song;
import app.music.UiTask;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import java.util.function.Consumer;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import ru.brivonor.music.MainActivity;

public final class LibraryView extends LinearLayout {
    /**
     * Tab 0 is the on-device list; selectTab treats every other index as the server tab.
     */
    public static final int DEFAULT_TAB = 0;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final EqualizerHeader headerView;
    public final TabBarView tabBar;
    public final EditText searchField;
    public final TabBar sortSpinner;
    public final LabelView statusBar;
    public final SongList songList;
    public final OfferBanner updateView;
    public final MiniPlayer miniPlayer;
    public final PromoFooter footerView;
    /**
     * The top inset is forwarded to the header, and the bottom inset to the mini player and the
     * list padding.
     */
    public float insetTop = 0.0f;
    public float insetBottom = 0.0f;
    public int tab = DEFAULT_TAB;
    /**
     * Set on the first loadResults, so later visits to the server tab redraw remoteSongs instead
     * of fetching again.
     */
    public boolean loaded = false;
    // True while the audio permission is missing; the local tab then asks for it instead of listing songs.
    public boolean permissionRequested = false;
    /**
     * When true, selecting tab 0 only refilters allSongs, with no permission check and no new
     * device scan.
     */
    public boolean permissionGranted = false;
    /**
     * 0 requests the new list, 1 the popular list, and 2 and up a genre; used only when the server
     * query is blank.
     */
    public int sortIndex = 0;
    public TrackLoader trackLoader;
    /**
     * The full device list, read as a List of Song; updateLocalFilter derives the visible subset
     * from it.
     */
    public Object allSongs = EmptyList.INSTANCE;
    /**
     * Queries are stored untrimmed per tab and trimmed only when used.
     */
    public String localQuery = "";
    public String remoteQuery = "";
    public List remoteSongs = EmptyList.INSTANCE;
    /**
     * "loading" and "error" select their own empty messages; any other value is treated as
     * finished.
     */
    public String loadState = "";
    /**
     * Fetched once; loadResults asks for it again only while it is empty.
     */
    public List genres = EmptyList.INSTANCE;
    public Function0 openPlayerListener;
    public Function0 eqListener;
    public Function0 askPermissionListener;
    public Function2 composerListener;
    public Consumer updateListener;
    public Consumer updateNotesListener;
    public Consumer updateHideListener;

    public LibraryView(MainActivity activity) {
        super(activity);
        this.headerView = new EqualizerHeader(activity);
        this.tabBar = new TabBarView(activity);
        this.searchField = new EditText(activity);
        this.sortSpinner = new TabBar(activity);
        this.statusBar = new LabelView(activity);
        this.songList = new SongList(activity);
        this.updateView = new OfferBanner(activity);
        this.miniPlayer = new MiniPlayer(activity);
        this.footerView = new PromoFooter(activity);
        // The song list below takes all height left over by the fixed rows.
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(-15593450);
        addView(this.headerView);
        addView(this.tabBar);
        FrameLayout searchRow = new FrameLayout(activity);
        float density = PaintUtils.density;
        int h = (int) (16 * density);
        searchRow.setPadding(h, (int) (6 * density), h, (int) (4 * density));
        this.searchField.setHint("Поиск по названию или исполнителю");
        this.searchField.setHintTextColor(-5659720);
        this.searchField.setTextColor(-855817);
        this.searchField.setTextSize(2, 15.0f);
        this.searchField.setSingleLine(true);
        // Input type 1 is plain text, and IME option 3 shows a search action on the keyboard.
        this.searchField.setInputType(1);
        this.searchField.setImeOptions(3);
        GradientDrawable searchBg = new GradientDrawable();
        searchBg.setColor(-14212305);
        searchBg.setCornerRadius(PaintUtils.density * 12);
        this.searchField.setBackground(searchBg);
        // The 42dp left padding leaves room for the search icon, which the frame overlays at the
        // left edge with the same width.
        this.searchField.setPadding((int) (42 * PaintUtils.density), 0, (int) (12 * PaintUtils.density), 0);
        this.searchField.setGravity(16);
        searchRow.addView(this.searchField, new FrameLayout.LayoutParams(-1, (int) (PaintUtils.density * 44)));
        searchRow.addView(new SearchIconView(activity), new FrameLayout.LayoutParams((int) (42 * PaintUtils.density), (int) (44 * PaintUtils.density)));
        addView(searchRow);
        addView(this.sortSpinner);
        addView(this.statusBar);
        addView(this.songList, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        addView(this.updateView);
        addView(this.miniPlayer);
        // Update banner and mini player start hidden.
        this.updateView.setVisibility(View.GONE);
        this.miniPlayer.setVisibility(View.GONE);
        this.headerView.leftAction = new ActionTask(this, 0);
        this.headerView.rightAction = new ActionTask(this, 1);
        this.tabBar.listener = new LibraryCallback(this, 5);
        this.miniPlayer.setOnOpen(new ActionTask(this, 2));
        this.songList.setOnTap(new LibraryCallback(this, 6));
        this.songList.setOnLongTap(new LibraryCallback(this, 7));
        this.songList.setOnEmptyTap(new ActionTask(this, 3));
        this.sortSpinner.setOnSelect(new LibraryCallback(this, 0));
        this.updateView.setOnTap(new LibraryCallback(this, 1));
        this.updateView.setOnNotes(new LibraryCallback(this, 2));
        this.updateView.setOnHide(new LibraryCallback(this, 4));
        this.searchField.addTextChangedListener(new SearchTextWatcher(this));
        this.searchField.setOnEditorActionListener(new EditorActionListener(activity));
        // Runs last so every child view and listener exists before the first fill, which may check
        // permission and start a scan.
        selectTab(DEFAULT_TAB);
    }

    // Russian plural form of "track" for the given count.
    public static String pluralizeTrack(int count) {
        // Works from the last digit and the last two digits: 1, 21 and 101 take the singular; 2 to
        // 4 and 22 to 24 the few-form; 11 to 14, 5 to 20 and 0 the many-form. Negative counts give
        // negative remainders and fall to the last form.
        int mod10 = count % 10;
        int mod100 = count % 100;
        if (mod10 == 1 && mod100 != 11) {
            return "композиция";
        }
        if (2 <= mod10 && mod10 < 5 && (12 > mod100 || mod100 >= 15)) {
            return "композиции";
        }
        return "композиций";
    }

    public final SongList getList() {
        return this.songList;
    }

    public final MiniPlayer getMini() {
        return this.miniPlayer;
    }

    public final OfferBanner getUpdate() {
        return this.updateView;
    }

    public final Function0 getOnOpenPlayer() {
        return this.openPlayerListener;
    }

    public final void setOnOpenPlayer(Function0 callback) {
        this.openPlayerListener = callback;
    }

    public final Function0 getOnEq() {
        return this.eqListener;
    }

    public final void setOnEq(Function0 callback) {
        this.eqListener = callback;
    }

    public final Function0 getOnAskPermission() {
        return this.askPermissionListener;
    }

    public final void setOnAskPermission(Function0 callback) {
        this.askPermissionListener = callback;
    }

    public final Function2 getOnComposer() {
        return this.composerListener;
    }

    public final void setOnComposer(Function2 callback) {
        this.composerListener = callback;
    }

    public final Consumer getOnUpdate() {
        return this.updateListener;
    }

    public final void setOnUpdate(Consumer callback) {
        this.updateListener = callback;
    }

    public final Consumer getOnUpdateNotes() {
        return this.updateNotesListener;
    }

    public final void setOnUpdateNotes(Consumer callback) {
        this.updateNotesListener = callback;
    }

    public final Consumer getOnUpdateHide() {
        return this.updateHideListener;
    }

    public final void setOnUpdateHide(Consumer callback) {
        this.updateHideListener = callback;
    }

    public final float getInsetTop() {
        return this.insetTop;
    }

    public final void setInsetTop(float f) {
        this.insetTop = f;
        // The header reads this offset, so a layout pass is requested to apply it.
        this.headerView.offset = f;
        this.headerView.requestLayout();
    }

    public final float getInsetBottom() {
        return this.insetBottom;
    }

    public final void setInsetBottom(float f) {
        this.insetBottom = f;
        this.miniPlayer.setBottomInset(f);
        updateListPadding();
    }

    public final void updateListPadding() {
        float bottom;
        // The mini player was given the bottom inset itself, so while it shows the list keeps only
        // 8dp; otherwise the list carries the inset too. With density 2 and an inset of 48px that
        // is 16 versus 64. Callers that change the mini player's visibility need to call this
        // again.
        if (this.miniPlayer.getVisibility() == View.VISIBLE) {
            bottom = 8 * PaintUtils.density;
        } else {
            bottom = this.insetBottom + 8 * PaintUtils.density;
        }
        if (this.songList.getBottomPad() == bottom) {
            return;
        }
        this.songList.setBottomPad(bottom);
    }

    public final void selectTab(int index) {
        this.tab = index;
        this.tabBar.selectedIndex = index;
        this.tabBar.invalidate();
        // setText fires the search field's text watcher, so its handling runs on each tab switch
        // with the restored query.
        String query = index == 0 ? this.localQuery : this.remoteQuery;
        this.searchField.setText(query);
        this.searchField.setSelection(this.searchField.getText().length());
        this.sortSpinner.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        if (index == 0) {
            if (this.permissionGranted) {
                updateLocalFilter();
                return;
            } else {
                checkPermission();
                return;
            }
        }
        // Only the first visit fetches; later visits redraw from the stored results and load
        // state.
        if (!this.loaded) {
            loadResults();
        } else {
            updateEmptyState();
        }
    }

    public final void checkPermission() {
        // From API 33 on, reading audio needs READ_MEDIA_AUDIO; older versions use external
        // storage read access.
        String perm = Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_AUDIO" : "android.permission.READ_EXTERNAL_STORAGE";
        Context context = getContext();
        boolean authorized = context.checkSelfPermission(perm) == 0;
        if (!authorized) {
            this.permissionRequested = true;
            this.permissionGranted = false;
            // Drops any earlier scan result and, on the device tab, shows the permission prompt
            // message through updateLocalFilter.
            this.allSongs = EmptyList.INSTANCE;
            if (this.tab == 0) {
                updateLocalFilter();
                return;
            }
            return;
        }
        this.permissionRequested = false;
        // Placeholder text is shown only while the device tab is visible; the scan starts on its
        // own thread either way.
        if (this.tab == 0) {
            this.songList.setSongs(EmptyList.INSTANCE);
            this.songList.setEmpty("Ищу музыку на телефоне…");
            this.statusBar.setText("");
        }
        new Thread(new TrackLoader(this, 0)).start();
    }

    public final void updateLocalFilter() {
        Object visibleSongs;
        // Trimmed and lower-cased with Locale.ROOT so matching does not depend on the device
        // locale; " Bach " becomes "bach" and matches any title or artist containing it in any
        // case.
        String query = StringsKt.trim(this.localQuery).toString();
        Locale locale = Locale.ROOT;
        String lowerCase = query.toLowerCase(locale);
        if (lowerCase.length() == 0) {
            // A blank query shows the allSongs list itself.
            visibleSongs = this.allSongs;
        } else {
            ArrayList matches = new ArrayList();
            for (Object element : (Iterable) this.allSongs) {
                Song song = (Song) element;
                String title = song.title.toLowerCase(locale);
                // A song is kept if the query is a substring of its title or, failing that, of its
                // artist.
                if (!StringsKt.contains(title, lowerCase, false)) {
                    String artist = song.artist.toLowerCase(locale);
                    if (!StringsKt.contains(artist, lowerCase, false)) {
                        continue;
                    }
                }
                matches.add(element);
            }
            visibleSongs = matches;
        }
        this.songList.setFooter(null);
        this.songList.setSongs((List) visibleSongs);
        // Message precedence: missing permission, then no audio at all, then no match.
        this.songList.setEmpty(this.permissionRequested ? "Нужен доступ к аудиофайлам,\nчтобы построить список композиций.\n\nНажмите, чтобы разрешить" : ((List) this.allSongs).isEmpty() ? "Аудиофайлы на устройстве не найдены" : "Ничего не нашлось");
        // The count uses the filtered list, so 5 matches show "5 композиций"; the status stays
        // blank while permission is missing or no audio was found.
        this.statusBar.setText((this.permissionRequested || ((List) this.allSongs).isEmpty()) ? "" : ((List) visibleSongs).size() + " " + pluralizeTrack(((List) visibleSongs).size()));
    }

    public final void loadResults() {
        // Set before any request, so a repeated selectTab does not start a second fetch.
        this.loaded = true;
        if (this.genres.isEmpty()) {
            UiTask task = new UiTask(new RequestParams(0), new LibraryCallback(this, 3), 0);
            ApiClient.executor.execute(task);
        }
        // Sort items are filled once, and the saved index is selected again.
        if (this.sortSpinner.getItems().isEmpty()) {
            List listOf = Arrays.asList("Новое", "Популярное");
            this.sortSpinner.setItems(listOf);
            this.sortSpinner.setSelected(this.sortIndex);
        }
        this.loadState = "loading";
        // List and status change only while the server tab is visible; loadState is updated
        // regardless, so updateEmptyState can show it later.
        if (this.tab == 1) {
            this.songList.setSongs(EmptyList.INSTANCE);
            this.songList.setEmpty("Загружаю…");
            this.statusBar.setText("");
        }
        String query = StringsKt.trim(this.remoteQuery).toString();
        ResultCallback callback = new ResultCallback(query, this, 1);
        // A non-blank query runs a search and ignores sortIndex.
        if (query.length() > 0) {
            UiTask task = new UiTask(new SearchRequest(query, 0), callback, 0);
            ApiClient.executor.execute(task);
            return;
        }
        switch (this.sortIndex) {
            case 0:
                ApiClient.loadList("new", null, callback);
                break;
            case 1:
                ApiClient.loadList("popular", null, callback);
                break;
            default:
                // Index 2 maps to genres[0], 3 to [1], and so on. getOrNull yields null
                // past the end, which requests the plain "new" list.
                ApiClient.loadList("new", (String) CollectionsKt.getOrNull(this.genres, this.sortIndex - 2), callback);
                break;
        }
    }

    public final void updateEmptyState() {
        // Server results carry the footer, which updateLocalFilter removes for the device tab.
        this.songList.setFooter(this.footerView);
        this.songList.setSongs(this.remoteSongs);
        String message;
        if (Intrinsics.areEqual(this.loadState, "loading")) {
            message = "Загружаю…";
        } else if (Intrinsics.areEqual(this.loadState, "error")) {
            message = "Нет связи с сервером.\nНажмите, чтобы повторить";
        } else {
            // A query that is empty or holds only whitespace or space characters counts as blank,
            // so one made only of spaces, no-break spaces included, shows the empty-catalog
            // message.
            boolean blank = true;
            for (int i = 0; i < this.remoteQuery.length(); i++) {
                char ch = this.remoteQuery.charAt(i);
                if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                    blank = false;
                    break;
                }
            }
            message = blank ? "Здесь пока пусто" : "Ничего не нашлось";
        }
        this.songList.setEmpty(message);
        // The status shows the result count with the plural word and a fixed credit suffix, or
        // nothing when there are no results.
        this.statusBar.setText(this.remoteSongs.isEmpty() ? "" : this.remoteSongs.size() + " " + pluralizeTrack(this.remoteSongs.size()) + " · композиторы ТихаяГавань");
    }
}
