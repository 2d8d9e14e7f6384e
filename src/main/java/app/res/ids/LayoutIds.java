/*
 * Names two fixed int values as public constants, nothing computed.
 */
package app.res.ids;

public final class LayoutIds {
    public static final int idOne = 2131361796;
    public static final int idTwo = 2131361801;
}
