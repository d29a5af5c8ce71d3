package com.eldelio.inapppurchase;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example of the host's part: under Robolectric (the Android host), runs each line of a calls file,
 * "action [JSON arguments]", through Cordova's PluginManager as cordova.exec would, and prints each result.
 * Not run by the tests; with the stand-in server started (see README):
 *   mvn -q test -Dtest=InAppPurchaseExample -Dcalls=examples/calls.txt -Dmaven.test.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseExample {

    @Test
    public void runCalls() throws Exception {
        CordovaHost host = new CordovaHost();
        // The calls file defaults to examples/calls.txt, relative to the working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            // At most two parts, so arguments containing spaces stay whole: buy ["coins_100"]
            // gives buy and ["coins_100"].
            String[] call = line.trim().split("\\s+", 2);
            // A blank line trims to nothing and splits into one empty part.
            if (call[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            // A call without arguments gets an empty JSON array.
            if (host.exec(call[0], call.length > 1 ? call[1] : "[]") == null) {
                System.out.println("no result within a few seconds");
            }
        }
    }
}
