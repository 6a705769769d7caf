/*
 * Maps names to fixed int values that other code reads as AttrIds.attrA and so on; the class has
 * no methods and no state beyond these fields. The fields are static but not final, so the values
 * are not compile-time constants: each read happens at run time, any code in the program can
 * reassign one, and none can serve as a switch case label.
 */
package app.resources;

/**
 * Being abstract stops direct construction with new, and since every member is static, no instance
 * is needed to read a value.
 */
public abstract class AttrIds {

    /**
     * Every value in this class begins with 0x7f04 and is below 0x80000000, so it stays positive
     * as a signed int; attrA, for example, reads as 2130968881 in decimal.
     */
    public static int attrA = 0x7f040131;

    /**
     * A field with a trailing 0 holds a value of its own, and nothing here links it to the field
     * of the same letter without the 0, so changing attrA leaves attrA0 as it is.
     */
    public static int attrA0 = 0x7f0403e0;

    public static int attrB = 0x7f040132;

    public static int attrB0 = 0x7f0403e2;

    public static int attrC = 0x7f040133;

    public static int attrC0 = 0x7f0403e3;

    public static int attrD = 0x7f040134;

    public static int attrD0 = 0x7f0403e6;

    public static int attrE = 0x7f040135;

    public static int attrE0 = 0x7f0403f6;

    public static int attrF = 0x7f040136;

    public static int attrF0 = 0x7f040407;

    public static int attrG = 0x7f040138;

    public static int attrG0 = 0x7f040497;

    public static int attrH = 0x7f04013a;

    public static int attrH0 = 0x7f0404a2;

    public static int attrI = 0x7f04013b;

    public static int attrI0 = 0x7f0404d1;

    public static int attrJ = 0x7f04013c;

    public static int attrJ0 = 0x7f0404f4;

    public static int attrK = 0x7f04013e;

    public static int attrK0 = 0x7f0404f5;

    public static int attrL = 0x7f040140;

    public static int attrL0 = 0x7f0404f7;

    public static int attrM = 0x7f040141;

    public static int attrM0 = 0x7f0404f8;

    public static int attrN = 0x7f040142;

    public static int attrN0 = 0x7f0404f9;

    public static int attrO = 0x7f040143;

    public static int attrO0 = 0x7f0404fa;

    public static int attrP = 0x7f040145;

    public static int attrP0 = 0x7f040563;

    public static int attrQ = 0x7f040146;

    public static int attrQ0 = 0x7f040585;

    public static int attrR = 0x7f040147;

    public static int attrR0 = 0x7f04060f;

    public static int attrS = 0x7f040148;

    public static int attrT = 0x7f040149;

    public static int attrU = 0x7f04014a;

    public static int attrV = 0x7f04014b;

    public static int attrW = 0x7f04014c;

    public static int attrX = 0x7f04014d;

    public static int attrY = 0x7f04014e;

    public static int attrZ = 0x7f040150;

    /**
     * Declaration order does not follow numeric order: attrLowerA, 0x7f040041, is smaller than
     * attrA, 0x7f040131, so code must pick a field by name rather than by its position in the
     * class.
     */
    public static int attrLowerA = 0x7f040041;

    public static int attrLowerA0 = 0x7f040151;

    public static int attrLowerB = 0x7f04006b;

    public static int attrLowerB0 = 0x7f040152;

    public static int attrLowerC = 0x7f040091;

    public static int attrLowerC0 = 0x7f040153;

    public static int attrLowerD = 0x7f040092;

    public static int attrLowerD0 = 0x7f04018a;

    public static int attrLowerE = 0x7f040093;

    public static int attrLowerE0 = 0x7f040203;

    public static int attrLowerF = 0x7f040094;

    public static int attrLowerF0 = 0x7f040204;

    public static int attrLowerG = 0x7f0400eb;

    public static int attrLowerG0 = 0x7f040205;

    public static int attrLowerH = 0x7f04010e;

    public static int attrLowerH0 = 0x7f04020a;

    public static int attrLowerI = 0x7f04010f;

    public static int attrLowerI0 = 0x7f0402de;

    public static int attrLowerJ = 0x7f040110;

    public static int attrLowerJ0 = 0x7f0402df;

    public static int attrLowerK = 0x7f040111;

    public static int attrLowerK0 = 0x7f0402ef;

    public static int attrLowerL = 0x7f04011e;

    public static int attrLowerL0 = 0x7f040380;

    public static int attrLowerM = 0x7f04011f;

    public static int attrLowerM0 = 0x7f040381;

    public static int attrLowerN = 0x7f040123;

    public static int attrLowerN0 = 0x7f04038f;

    public static int attrLowerO = 0x7f040124;

    public static int attrLowerO0 = 0x7f040397;

    public static int attrLowerP = 0x7f040125;

    public static int attrLowerP0 = 0x7f04039a;

    public static int attrLowerQ = 0x7f040126;

    public static int attrLowerQ0 = 0x7f0403a4;

    public static int attrLowerR = 0x7f040127;

    public static int attrLowerR0 = 0x7f0403ab;

    public static int attrLowerS = 0x7f040128;

    public static int attrLowerS0 = 0x7f0403c2;

    public static int attrLowerT = 0x7f04012a;

    public static int attrLowerT0 = 0x7f0403d0;

    public static int attrLowerU = 0x7f04012b;

    public static int attrLowerU0 = 0x7f0403d4;

    public static int attrLowerV = 0x7f04012c;

    public static int attrLowerV0 = 0x7f0403d6;

    public static int attrLowerW = 0x7f04012d;

    public static int attrLowerW0 = 0x7f0403d8;

    public static int attrLowerX = 0x7f04012e;

    public static int attrLowerX0 = 0x7f0403d9;

    public static int attrLowerY = 0x7f04012f;

    public static int attrLowerY0 = 0x7f0403da;

    public static int attrLowerZ = 0x7f040130;

    /**
     * Renaming or removing a field breaks every reader of it at compile time. Changing only the
     * value leaves readers compiling and passes the new number to them at run time, because the
     * field is not final.
     */
    public static int attrLowerZ0 = 0x7f0403df;
}
