package br.com.welvoria.expertelectronics.expert.Model;

/**
 * One song of the music player: its title, a second line (the artist) and the file path.
 */
public class SongsList {

    private final String title;
    private final String subTitle;
    private final String path;

    public SongsList(String title, String subTitle, String path) {
        this.title = title;
        this.subTitle = subTitle;
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getPath() {
        return path;
    }
}
