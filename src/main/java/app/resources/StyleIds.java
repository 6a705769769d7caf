/*
 * Holds named int values as static, non-final fields read as StyleIds.styleA and so on, with no
 * methods and no instances.
 */
package app.resources;

public abstract class StyleIds {

    /**
     * Every value begins with 0x7f14, one above the 0x7f13 prefix of StringIds, so the two ranges
     * sit side by side without overlap: the largest string value, 0x7f1301aa, is below the
     * smallest style value, 0x7f14016f.
     */
    public static int styleA = 0x7f1404cb;

    public static int styleB = 0x7f1404cc;

    public static int styleC = 0x7f1404cf;

    public static int styleD = 0x7f1404d3;

    public static int styleE = 0x7f1404d4;

    public static int styleF = 0x7f1404ec;

    public static int styleG = 0x7f14050f;

    public static int styleH = 0x7f140517;

    /**
     * The fields named styleLower hold smaller values than styleA through styleH; styleLowerZ at
     * 0x7f1404c1 is still below styleA at 0x7f1404cb. Position in the class therefore says nothing
     * about numeric order.
     */
    public static int styleLowerA = 0x7f14016f;

    public static int styleLowerB = 0x7f1401bf;

    public static int styleLowerC = 0x7f140229;

    public static int styleLowerD = 0x7f140270;

    public static int styleLowerE = 0x7f140276;

    public static int styleLowerF = 0x7f1402a9;

    public static int styleLowerG = 0x7f1402af;

    public static int styleLowerH = 0x7f1402b5;

    public static int styleLowerI = 0x7f1402bd;

    public static int styleLowerJ = 0x7f1402bf;

    public static int styleLowerK = 0x7f1402c3;

    public static int styleLowerL = 0x7f1402c5;

    public static int styleLowerM = 0x7f1402cb;

    public static int styleLowerN = 0x7f1403cb;

    public static int styleLowerO = 0x7f1403cc;

    public static int styleLowerP = 0x7f1403cd;

    public static int styleLowerQ = 0x7f1403ce;

    public static int styleLowerR = 0x7f1403d4;

    public static int styleLowerS = 0x7f1403d5;

    public static int styleLowerT = 0x7f1403e6;

    public static int styleLowerU = 0x7f140447;

    public static int styleLowerV = 0x7f14047c;

    public static int styleLowerW = 0x7f1404aa;

    public static int styleLowerX = 0x7f1404ab;

    public static int styleLowerY = 0x7f1404b3;

    public static int styleLowerZ = 0x7f1404c1;
}
