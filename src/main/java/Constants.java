/**
 * Holds the 176 by 208 screen size and the 0/1 flag values, and maps raw key codes to the key
 * numbers that the screens' handleKey methods switch on.
 */
public final class Constants {
    public static final int screenWidth = 176;
    public static final int screenHeight = 208;
    public static final int flagOff = 0;
    public static final int flagOn = 1;

    /**
     * Several raw codes share one result, so 52, 2 and -2 all give 4. Codes not listed come back
     * unchanged.
     */
    public static int mapKeyCode(int key) {
        switch (key) {
        case -1:
        case 1:
        case 50:
            return 2;
        case -2:
        case 2:
        case 52:
            return 4;
        case -5:
        case 5:
        case 54:
            return 6;
        case -6:
        case 6:
        case 56:
            return 8;
        case 49:
            return 1;
        case 51:
            return 7;
        case 53:
            return 5;
        case 55:
            return 11;
        case -20:
        case 20:
            // Codes 20 and -20 give 5 while currentState is -5, and 10 in any other state.
            return (MainCanvas.currentState == -5) ? 5 : 10;
        case -21:
        case -7:
        case 21:
            return 3;
        case -22:
        case 22:
            return 10;
        default:
            return key;
        }
    }

    /**
     * Anything but 1 gives 1, so 0 and 5 both give 1.
     */
    public static int toggle(int flag) {
        return (flag == 1) ? 0 : 1;
    }
}
