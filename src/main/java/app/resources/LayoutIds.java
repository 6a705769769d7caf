/*
 * Holds named int values that readers access as LayoutIds.layoutA and so on. The fields are not
 * final, so they are read at run time rather than inlined into callers.
 */
package app.resources;

public abstract class LayoutIds {

    /**
     * Every value here begins with 0x7f0d, a prefix no other class in this package uses, so a
     * value from this class never equals one from AttrIds, ColorIds, StringIds, StyleIds or
     * ViewIds.
     */
    public static int layoutA = 0x7f0d0021;

    public static int layoutB = 0x7f0d0022;

    public static int layoutC = 0x7f0d002d;

    public static int layoutD = 0x7f0d002e;

    public static int layoutE = 0x7f0d002f;

    public static int layoutF = 0x7f0d0044;

    public static int layoutG = 0x7f0d0045;

    public static int layoutH = 0x7f0d004c;

    public static int layoutI = 0x7f0d004d;

    public static int layoutJ = 0x7f0d004e;

    public static int layoutK = 0x7f0d0050;

    public static int layoutL = 0x7f0d0051;

    public static int layoutM = 0x7f0d0052;

    public static int layoutN = 0x7f0d0063;

    public static int layoutO = 0x7f0d0064;

    public static int layoutP = 0x7f0d0065;

    public static int layoutQ = 0x7f0d0067;

    public static int layoutR = 0x7f0d0069;

    public static int layoutS = 0x7f0d006c;

    public static int layoutT = 0x7f0d006d;

    public static int layoutU = 0x7f0d0072;

    public static int layoutV = 0x7f0d0073;
}
