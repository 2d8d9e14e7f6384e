/*
 * Names two fixed int values as public constants, with no behaviour.
 */
package app.res.ids;

public final class StringIds {
    public static final int idOne = 2131623976;
    public static final int idTwo = 2131624097;
}
