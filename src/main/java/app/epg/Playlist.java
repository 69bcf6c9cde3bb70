package app.epg;

import java.util.ArrayList;
import java.util.List;

/**
 * The static lists playlists and playlistNames are parallel: one index refers to one playlist.
 */
public class Playlist {
    public static List playlists = new ArrayList();
    public static List playlistNames = new ArrayList();
    private String name, url;
    private List labels;
    private List entries;

    /**
     * Create a playlist with a url
     */
    public Playlist(String url) {
        setUrl(url);
        this.entries = new ArrayList();
        this.labels = new ArrayList();
    }

    /**
     * Adds the playlist to the list of playlists, keyed by its url
     */
    public static void register(Playlist playlist) {
        // The stored key is the url, not the name, so findByName matches urls. A repeated url is
        // never found, because indexOf returns the first match.
        Playlist.playlistNames.add(playlist.url);
        Playlist.playlists.add(playlist);
    }

    /**
     * Find the playlist by Name
     */
    public static Playlist findByName(String name) {
        Playlist playlist = null;
        int i;

        // Returns null when no registered url equals name.
        i = Playlist.playlistNames.indexOf(name);

        if (i > -1)
            playlist = (Playlist) Playlist.playlists.get(i);

        return playlist;
    }

    /**
     * Add a label
     */
    public void addLabel(String p) {
        // Labels are stored trimmed; a null label throws.
        this.labels.add(p.trim());
    }

    /**
     * Add an entry
     */
    public void addEntry(Programme p) {
        this.entries.add(p);
    }

    /**
     * Get the labels
     */
    public List getLabels() {
        return this.labels;
    }

    /**
     * Get the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Get the url
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Get the entries
     */
    public List getEntries() {
        return this.entries;
    }

    /**
     * Set the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set the url
     */
    public void setUrl(String url) {
        this.url = url;
    }

}
