// Part of the stand-in for the Paper server: the start.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Starts the stand-in server in the folder given (default "server") and reads console lines from standard input. */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "server");
        Console console = Console.start(dir, System.out);
        console.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }
}
