/*
 * Maps numeric token codes 1 to 50 to digit values and letters through their zero-based index,
 * which is the code minus one.
 */
package app.calc;

public abstract class TokenCodes {
    public static final int[] allCodes = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
            24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50};

    /**
     * Returns the digit for certain codes and -1 for all others, e.g. code 31 has index 30 and
     * gives 7, and code 46 gives 0.
     */
    public static final int digitValue(int k) {
        switch (codeIndex(k)) {
            case 30:
                return 7;
            case 31:
                return 8;
            case 32:
                return 9;
            case 35:
                return 4;
            case 36:
                return 5;
            case 37:
                return 6;
            case 40:
                return 1;
            case 41:
                return 2;
            case 42:
                return 3;
            case 45:
                return 0;
            default:
                return -1;
        }
    }

    public static int codeIndex(int k) {
        if (k == 0) {
            // A code of 0 throws NullPointerException, which is what throw null does.
            throw null;
        }
        return k - 1;
    }

    /**
     * Returns 'A' to 'F' for codes 19 to 24, 'X' for 28, 'Y' for 29 and 'M' for 30, and the char 0
     * for any other code.
     */
    public static final char tokenToLetter(int k) {
        switch (codeIndex(k)) {
            case 18:
                return 'A';
            case 19:
                return 'B';
            case 20:
                return 'C';
            case 21:
                return 'D';
            case 22:
                return 'E';
            case 23:
                return 'F';
            case 27:
                return 'X';
            case 28:
                return 'Y';
            case 29:
                return 'M';
            default:
                return 0;
        }
    }

    /**
     * Copies the first count codes, so firstCodes(3) is {1, 2, 3}; a count above 50 makes
     * arraycopy throw, and a negative count fails when the array is created.
     */
    public static int[] firstCodes(int count) {
        int[] codes = new int[count];
        System.arraycopy(allCodes, 0, codes, 0, count);
        return codes;
    }
}
