/*
 * Exposes named int values as static, non-final fields of an abstract class, which cannot be
 * instantiated. Readers use StringIds.stringA and so on, and each read takes the current value at
 * run time.
 */
package app.resources;

public abstract class StringIds {

    /**
     * Every value begins with 0x7f13; stringA, 0x7f130184, is 2131952004 in decimal.
     */
    public static int stringA = 0x7f130184;

    public static int stringB = 0x7f130185;

    public static int stringC = 0x7f130186;

    public static int stringD = 0x7f130187;

    public static int stringE = 0x7f130196;

    public static int stringF = 0x7f1301aa;

    /**
     * The fields named stringLower hold smaller values than stringA through stringF; stringLowerA,
     * for example, is 0x7f130022, below stringA at 0x7f130184. Declaration order is therefore not
     * numeric order.
     */
    public static int stringLowerA = 0x7f130022;

    public static int stringLowerB = 0x7f130023;

    public static int stringLowerC = 0x7f130024;

    public static int stringLowerD = 0x7f130052;

    public static int stringLowerE = 0x7f130053;

    public static int stringLowerF = 0x7f130054;

    public static int stringLowerG = 0x7f130055;

    public static int stringLowerH = 0x7f130073;

    public static int stringLowerI = 0x7f1300bd;

    public static int stringLowerJ = 0x7f1300d7;

    public static int stringLowerK = 0x7f1300d9;

    public static int stringLowerL = 0x7f130150;

    public static int stringLowerM = 0x7f13015b;

    public static int stringLowerN = 0x7f13015c;

    public static int stringLowerO = 0x7f13015d;

    public static int stringLowerP = 0x7f13015e;

    public static int stringLowerQ = 0x7f13015f;

    public static int stringLowerR = 0x7f130160;

    public static int stringLowerS = 0x7f13016b;

    public static int stringLowerT = 0x7f13016c;

    public static int stringLowerU = 0x7f130171;

    public static int stringLowerV = 0x7f130172;

    public static int stringLowerW = 0x7f13017a;

    public static int stringLowerX = 0x7f130181;

    public static int stringLowerY = 0x7f130182;

    /**
     * None of these fields is final, so a switch cannot use them as case labels, and comparisons
     * against them must use if/else chains or a map lookup.
     */
    public static int stringLowerZ = 0x7f130183;
}
