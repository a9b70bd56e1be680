/*
 * Build-time settings. source stays "" in a plain copy; a dedicated copy carries its message here,
 * in the text form AppCore.load reads (keys msg, sname, rname).
 */
package unnamed;

public class Config2 {
    public static String source = "";
}
