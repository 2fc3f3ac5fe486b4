/*
 * Genre holds a genre's fixed name and id together with a changeable on/off state.
 */
package tv.zaltato.android.data;

public class Genre {
    public final String name;
    public final int id;
    public boolean state;

    public Genre(String _name, int _id, boolean _state) {
        name = _name;
        id = _id;
        state = _state;
    }
}
