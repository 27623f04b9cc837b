/*
 * Stand-in for the class manager of the manager MIDlet jar (multime/multime_no_traf.jar), which
 * runs on the phone and is not part of this source. It holds only what the suite build patches:
 * MultiME inserts one test per merged class before the final return of each method, and points
 * the branch of the null test at them.
 */
package multime;

public class ClassManager {

    public static void reinitClass(String className) {
        if (className == null) className = "";
    }

    public static void cleanClass(String className) {
        if (className == null) className = "";
    }
}
