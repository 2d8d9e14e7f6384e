/*
 * Names three fixed int values as public constants, nothing computed.
 */
package app.res.ids;

public final class DrawableIds {
    public static final int idOne = 2131689672;
    public static final int idTwo = 2131689741;
    public static final int idThree = 2131689753;
}
