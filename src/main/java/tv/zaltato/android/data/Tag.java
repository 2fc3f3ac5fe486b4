/*
 * Tag with a fixed name, id and entry, plus a state flag that stays writable.
 */
package tv.zaltato.android.data;

public class Tag {

    public final String name;
    public final int id;
    public final int entry;
    public boolean state;

    public Tag(String name, int id, int entry, boolean state) {
        this.name = name;
        this.state = state;
        this.id = id;
        this.entry = entry;
    }
}
