/*
 * Holds named int values that readers access as ViewIds.viewA and so on. There are no methods, and
 * the fields are static but not final, so each read takes the current value at run time and any
 * code in the program could reassign one.
 */
package app.resources;

public abstract class ViewIds {

    /**
     * Every value begins with 0x7f0a; viewA, 0x7f0a019d, is 2131362205 in decimal.
     */
    public static int viewA = 0x7f0a019d;

    public static int viewB = 0x7f0a019e;

    public static int viewC = 0x7f0a019f;

    public static int viewD = 0x7f0a01a2;

    public static int viewE = 0x7f0a01a9;

    public static int viewF = 0x7f0a01ab;

    public static int viewG = 0x7f0a01af;

    public static int viewH = 0x7f0a01b2;

    public static int viewI = 0x7f0a01b3;

    public static int viewJ = 0x7f0a01b4;

    public static int viewK = 0x7f0a01b5;

    public static int viewL = 0x7f0a01b6;

    public static int viewM = 0x7f0a01b7;

    public static int viewN = 0x7f0a01b8;

    public static int viewO = 0x7f0a01b9;

    public static int viewP = 0x7f0a01bb;

    public static int viewQ = 0x7f0a0226;

    public static int viewR = 0x7f0a0231;

    public static int viewS = 0x7f0a0232;

    public static int viewT = 0x7f0a026b;

    public static int viewU = 0x7f0a026c;

    public static int viewV = 0x7f0a026e;

    public static int viewW = 0x7f0a026f;

    public static int viewX = 0x7f0a0270;

    public static int viewY = 0x7f0a0271;

    public static int viewZ = 0x7f0a0272;

    /**
     * The viewLower fields without a trailing 0, running from 0x7f0a008a to 0x7f0a019c, are all
     * below viewA. The ones with a trailing 0, viewLowerA0 through viewLowerD0, are all above
     * viewZ.
     */
    public static int viewLowerA = 0x7f0a008a;

    public static int viewLowerA0 = 0x7f0a0273;

    public static int viewLowerB = 0x7f0a0095;

    public static int viewLowerB0 = 0x7f0a027f;

    public static int viewLowerC = 0x7f0a0097;

    public static int viewLowerC0 = 0x7f0a028d;

    public static int viewLowerD = 0x7f0a00a1;

    public static int viewLowerD0 = 0x7f0a0296;

    public static int viewLowerE = 0x7f0a00a4;

    public static int viewLowerF = 0x7f0a00a9;

    public static int viewLowerG = 0x7f0a00bb;

    public static int viewLowerH = 0x7f0a00bd;

    public static int viewLowerI = 0x7f0a00be;

    public static int viewLowerJ = 0x7f0a0136;

    public static int viewLowerK = 0x7f0a0159;

    public static int viewLowerL = 0x7f0a017b;

    public static int viewLowerM = 0x7f0a017c;

    public static int viewLowerN = 0x7f0a017d;

    public static int viewLowerO = 0x7f0a0180;

    public static int viewLowerP = 0x7f0a0182;

    public static int viewLowerQ = 0x7f0a0183;

    public static int viewLowerR = 0x7f0a0185;

    public static int viewLowerS = 0x7f0a018c;

    public static int viewLowerT = 0x7f0a0194;

    public static int viewLowerU = 0x7f0a0196;

    public static int viewLowerV = 0x7f0a0197;

    public static int viewLowerW = 0x7f0a0198;

    public static int viewLowerX = 0x7f0a0199;

    public static int viewLowerY = 0x7f0a019b;

    /**
     * viewLowerZ, 0x7f0a019c, is exactly one below viewA, 0x7f0a019d, yet elsewhere the values
     * skip, as from viewLowerJ at 0x7f0a0136 to viewLowerK at 0x7f0a0159. Code must not derive one
     * field's value by adding an offset to another's.
     */
    public static int viewLowerZ = 0x7f0a019c;
}
