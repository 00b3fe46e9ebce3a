// Stand-in for the framework's console writer: a line on the server's standard output.
package com.adventnet.mfw;

public class ConsoleOut {

    public static void println(String message) {
        System.out.println(message);
    }
}
