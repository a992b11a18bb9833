package ui;

/** A card that SongList draws below its last row. */
public interface Footer {
}
