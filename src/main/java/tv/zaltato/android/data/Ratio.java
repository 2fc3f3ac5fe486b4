/*
 * Ratio holds the integer codes that Channel.setRatio chooses between: 1 for 16:9 and 2 for 4:3.
 */
package tv.zaltato.android.data;

public class Ratio {
    public static final int _16_9 = 1;
    public static final int _4_3 = 2;
}
