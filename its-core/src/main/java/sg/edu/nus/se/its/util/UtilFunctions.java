package sg.edu.nus.se.its.util;

import java.util.List;

public class UtilFunctions {

    /**
     * @throws RuntimeException if object is not an instance of type.
     */
    public static void assertType(Object object, Class<?> type) {
        if (!type.isInstance(object)) {
            throw new RuntimeException(String.format("Expected a %s but got %s", type.getSimpleName(), object));
        }
    }

    /**
     * @throws RuntimeException if args does not hold count arguments.
     */
    public static void assertArgCount(List<?> args, int count) {
        if (args.size() != count) {
            throw new RuntimeException(String.format("Expected %d arguments but got %d", count, args.size()));
        }
    }
}
