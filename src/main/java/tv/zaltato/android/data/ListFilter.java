/*
 * ListFilter carries the settings ListCreator reads: list type (0 selects favourites), genre ids,
 * tags, lower-case search text and a sort key naming an entry in DataContent.sort, where null
 * means SORT_ORDER.
 */
package tv.zaltato.android.data;

import java.util.ArrayList;

public class ListFilter {
    public static final String SORT_ORDER = "order";
    public static final String SORT_RATING= "top";
    public static final String SORT_PULSE= "pulse";
    public static final String SORT_TRENDS= "trends";

    public int listType;
    public ArrayList<String> tags = new ArrayList<>();
    public ArrayList<Integer> genres = new ArrayList<>();
    public String sort;
    public String searchString = "";

    @Override
    public String toString() {
        return "listType=" + listType + " sort=" + sort;
    }
}
