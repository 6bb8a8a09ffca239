// Stand-in for the host platform's logger: prints to standard output.
package rogo.iot.module.platform;

import java.util.Arrays;

public class ILogR {

    public static void D(Object... args) {
        print("D", args);
    }

    public static void E(Object... args) {
        print("E", args);
    }

    private static void print(String level, Object[] args) {
        StringBuilder sb = new StringBuilder(level).append('/');
        if (args != null) {
            for (Object a : args) sb.append(a instanceof Object[] ? Arrays.deepToString((Object[]) a) : String.valueOf(a)).append(' ');
        }
        System.out.println(sb.toString().trim());
    }
}
