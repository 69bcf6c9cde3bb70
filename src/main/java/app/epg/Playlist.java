package app.epg;

import java.util.ArrayList;
import java.util.List;

/**
 * The static lists playlists and playlistIds are parallel: one index refers to one playlist.
 */
public class Playlist {
    public static List playlists = new ArrayList();
    public static List playlistIds = new ArrayList();
    private String icon, id;
    private List labels;
    private List entries;

    /**
     * Create a playlist with a channel id
     */
    public Playlist(String id) {
        setId(id);
        this.entries = new ArrayList();
        this.labels = new ArrayList();
    }

    /**
     * Adds the playlist to the list of playlists, keyed by its id
     */
    public static void register(Playlist playlist) {
        // A playlist with a repeated id is never found, because indexOf returns the first match.
        Playlist.playlistIds.add(playlist.id);
        Playlist.playlists.add(playlist);
    }

    /**
     * Find the playlist by id
     */
    public static Playlist findById(String id) {
        Playlist playlist = null;
        int i;

        // Returns null when no registered id matches.
        i = Playlist.playlistIds.indexOf(id);

        if (i > -1)
            playlist = (Playlist) Playlist.playlists.get(i);

        return playlist;
    }

    /**
     * Add a label
     */
    public void addLabel(String label) {
        // Labels are stored trimmed; a null label throws.
        this.labels.add(label.trim());
    }

    /**
     * Add an entry
     */
    public void addEntry(Programme programme) {
        this.entries.add(programme);
    }

    /**
     * Get the labels
     */
    public List getLabels() {
        return this.labels;
    }

    /**
     * Get the icon
     */
    public String getIcon() {
        return this.icon;
    }

    /**
     * Get the channel id
     */
    public String getId() {
        return this.id;
    }

    /**
     * Get the entries
     */
    public List getEntries() {
        return this.entries;
    }

    /**
     * Set the icon
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Set the channel id
     */
    public void setId(String id) {
        this.id = id;
    }

}
