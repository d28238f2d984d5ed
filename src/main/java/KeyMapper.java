// 按键映射类
public final class KeyMapper{
    public static final int SCREEN_WIDTH = 128; // 屏幕宽度
    public static final int SCREEN_HEIGHT = 128; //屏幕高度
    public static final int MODE_NORMAL=0;
    public static final int MODE_SPECIAL=1;
    /**
     * Several raw codes share one game code; any code not listed is returned unchanged.
     */
    public static int mapKey(int keyCode){
        switch(keyCode){
        // The '2' key arrives as its character code, 50.
        case -1:case 1:case 50:
            return 2;// 上
        case -22: case -6: case 22:
            return 10;// 选择; 确定
        case -20: case -5: case 20:
            // These keys give 5 instead of select while currentState is -5.
            if(MainCanvas.currentState==-5) {
                return 5;
            }
            return 10;
        case -2: case 6: case 56:
            return 8;// 下
        case -3: case 2: case 52:
            return 4;// 左
        case -4: case 5: case 54:
            return 6;// 右
        case -7: case 21: case -21:
            return 3;// 软键
        case 49:
            return 1;
        case 51:
            return 7;// 3
        case 53:
            return 5;// 5
        case 55:
            return 11;// 7
        default:
            return keyCode;
        }
    }
    /**
     * Returns MODE_NORMAL only for MODE_SPECIAL; every other input, including values other than 0
     * and 1, gives MODE_SPECIAL.
     */
    public static int invertFlag(int flag){
        return flag==MODE_SPECIAL? MODE_NORMAL: MODE_SPECIAL;
    }
}
