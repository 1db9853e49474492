/*
 * Every check funnels into isTrue(String, boolean), so a change to the exception or to how the
 * condition is read there changes all of them. The forms without a message supply fixed texts:
 * "Assertion failed" for conditions, "Argument cannot be null" for null checks.
 */
package common.check;

/**
 * Argument checks: a failed check throws IllegalArgumentException with the given message.
 */
public final class Assert {

    /**
     * Only static checks; no instances.
     */
    private Assert() {
    }

    public static void isTrue(String message, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkArgument(boolean condition) {
        isTrue(condition);
    }

    public static void isTrue(boolean condition) {
        isTrue("Assertion failed", condition);
    }

    public static void check(String message, boolean condition) {
        isTrue(message, condition);
    }

    public static void assertTrue(String message, boolean condition) {
        isTrue(message, condition);
    }

    /**
     * A null object fails here with the fixed message; any non-null object passes, whatever its
     * type.
     */
    public static void notNull(Object object) {
        notNull("Argument cannot be null", object);
    }

    public static void notNull(String message, Object object) {
        isTrue(message, object != null);
    }

    public static void notNullMsg(String message, Object object) {
        notNull(message, object);
    }

    public static void assertNotNull(Object object) {
        notNull(object);
    }

    public static void assertNotNull(String message, Object object) {
        notNull(message, object);
    }
}
