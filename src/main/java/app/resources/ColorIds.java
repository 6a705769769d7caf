/*
 * Holds named int values as static, non-final fields that each begin with 0x7f08, so none equals a
 * value from the sibling classes in this package.
 */
package app.resources;

public abstract class ColorIds {

    public static int colorA = 0x7f08009c;

    public static int colorB = 0x7f08011d;

    public static int colorC = 0x7f08011f;

    public static int colorD = 0x7f080173;

    public static int colorE = 0x7f080174;

    public static int colorF = 0x7f080175;

    public static int colorG = 0x7f08017e;

    public static int colorH = 0x7f080181;

    public static int colorI = 0x7f080187;

    public static int colorJ = 0x7f080197;
}
