/*
 * Waits for a started process to exit by polling it against a timeout, and can force-end processes
 * by image name with the Windows taskkill command.
 */
package checkproject;

import java.io.IOException;

public class ProcessHelper {

    public static void waitForProcess(Process p, int timeoutSeconds) throws InterruptedException {
        long now = System.currentTimeMillis();
        // The 1000L multiplier keeps the math in long so large timeouts don't overflow int; 60
        // seconds gives a deadline 60000 ms ahead.
        long finish = now + (timeoutSeconds * 1000L);
        while (isAlive(p) && System.currentTimeMillis() < finish) {
            // On timeout the method just returns; callers must check isAlive afterwards.
            Thread.sleep(10);
        }
    }
    
    public static boolean isAlive(Process p) {
        try {
            // exitValue throws IllegalThreadStateException while the process still runs, which
            // serves as the liveness test.
            p.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }
    
    public static void killProcess(String processName) {
        try {
            ProcessBuilder pb = new ProcessBuilder()
                .inheritIO()
                .command("taskkill", "/F", "/IM", processName);
            
            Process p = pb.start();
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            Console.out.println("** WARNING: Prozess konnte nicht beendet werden.\n" + e);
        }
    }
 
}
