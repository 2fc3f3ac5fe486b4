/*
 * EpgItem is one programme entry: id, start and stop in seconds (Channel multiplies stop by 1000),
 * title, text, genre, tag ids and a display tag string. The no-argument constructor makes an empty
 * placeholder with start 0 and genre -1.
 */
package tv.zaltato.android.data;

public class EpgItem {

    public long id;
    public long start;
    public long stop;
    public String title;
    public String text;
    int genre;
    public int[] tags;
    public String tagsString;
    int format;

    public EpgItem(long _id, long _start, long _stop, String _title, String _text, int _genre, int[] _tags, String tagsStr) {
        id = _id;
        start = _start;
        stop = _stop;
        title = _title;
        text = _text;
        genre = _genre;
        tags = _tags;
        tagsString = tagsStr;
    }

    public int getGenre() {
        return genre;
    }

    public EpgItem() {
        id = 0;
        start = 0;
        stop = 0;
        title = "";
        text = "";
        genre = -1;
    }

    /**
     * Runs only for loaded entries (start not 0). It prefixes the capitalized genre name, or the
     * format name when genre is not positive, so "news" with tags "HD" becomes "News HD". An empty
     * name clears tagsString.
     */
    void makeTagString() {
        if (start != 0) {
            String genre = "";
            if (this.genre > 0)
                genre = Data.getInstance().getGenreName(this.genre);
            else
                genre = Data.getInstance().getFormatName(format);

            if(genre.length() > 0) {
                tagsString = genre.substring(0, 1).toUpperCase() + genre.substring(1) + " " + tagsString;
            } else {
                tagsString = "";
            }
        }
    }

    public void setFormat(int _format) {
        format = _format;
    }
}
