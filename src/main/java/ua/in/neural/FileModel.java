package ua.in.neural;

/**
 * One queued download of DownloadService. url stays null until the link is looked up, and dir is
 * set once the file is written.
 */
public class FileModel {
    public String url;
    public String name;
    public String itemId;
    public String dir;
    /**
     * Same numbering as the tabs: 3 for docs, 0 (unset) for music.
     */
    public int type;
    public int id;
    public int owner_id;
    public int videoSize;
}
