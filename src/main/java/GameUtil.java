/*
 * Static helpers: a bounded random number from MainCanvas.random, a box-overlap test on int arrays
 * laid out as x, y, width, height, and drawing routines that draw on the passed Graphics. The
 * arrow pulses with MainCanvas.frameTick, and text gets an outline by drawing it at offset
 * positions in a border colour before drawing it in place.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameUtil
{
    // 返回指定范围内的随机整数
    public static int randomInt(int range) 
    {
        // A zero range returns 0 instead of dividing by zero; otherwise the remainder's magnitude
        // is below |range|, so the result lies in 0..|range|-1.
        if (range==0) return 0;
        return Math.abs(MainCanvas.random.nextInt() % range);
    }
    
    // 检测两个实体是否发生碰撞
    public static byte collides(int[] e0, int[] e1)
    {
        if (e0 == null || e1 == null) return 0;
        
        // Shift binds looser than subtraction, so each side is twice the gap between box centres,
        // and boxes overlap when it is under the summed sizes: boxes at x=0 and x=10, both 10
        // wide, give |-20| < 20, false, so touching edges do not count.
        if (Math.abs((e0[0] - e1[0] << 1) + e0[2] - e1[2]) < e0[2] + e1[2]
        	&& Math.abs((e0[1] - e1[1] << 1) + e0[3] - e1[3]) < e0[3] + e1[3])
        {
        	return 1;
        }
        else return 0;
    }
 
    // 绘制闪烁的三角箭头
    public static void drawArrow(Graphics g, int x, int y, int type)
    {
        g.setClip(0, 0, Constants.screenWidth, Constants.screenHeight);
        
        // 闪烁效果
        int color=255 - (Math.abs(4 - (MainCanvas.frameTick & 7)) << 4);
        g.setColor(color, color, color);
        
        // 箭头方向
        switch (type)
        {
            case 0: // 向左
                // frameTick&7 cycles 0-7, so a = |4-t| runs 4,3,2,1,0,1,2,3; color drops from 255
                // to 191 as a grows, and the fan spans a..8-a, from nine lines at a=0 to one at
                // a=4.
                for (int i = Math.abs(4 - (MainCanvas.frameTick & 7)); 
                          i < 9 - Math.abs(4 - (MainCanvas.frameTick & 7));i++) 
                {
                    g.drawLine(x, y + 4, x + 10, y + i);
                }
                break;
            case 1: // 向右
                for (int i = Math.abs(4 - (MainCanvas.frameTick & 7)); 
                          i < 9 - Math.abs(4 - (MainCanvas.frameTick & 7));i++) 
                {
                    g.drawLine(x, y + i, x + 10, y + 4);
                }
        }
    }
    
    // 在屏幕底部角落绘制带描边的文本
    public static void drawTitleText(Graphics g, String originalText, int textAlignment)
    {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.setFont(Font.getFont(64, 0, 0));
        g.setColor(0xFF0000); // 描边颜色
        
        int anchor, x;
        // invertFlag returns 1 for every value except MODE_SPECIAL, so the text goes bottom-right
        // unless textAlignment is 1.
        if (KeyMapper.invertFlag(textAlignment)==1) 
        {
            anchor=40; // 右、下对齐
            x=KeyMapper.SCREEN_WIDTH-2;
        } 
        else 
        {
            anchor=36; // 左、下对齐
            x=2;
        }
        // 绘制文本描边
        g.drawString(originalText, x-1, KeyMapper.SCREEN_HEIGHT-2, anchor);
        g.drawString(originalText, x+1, KeyMapper.SCREEN_HEIGHT-2, anchor);
        g.drawString(originalText, x, KeyMapper.SCREEN_HEIGHT-3, anchor);
        g.drawString(originalText, x, KeyMapper.SCREEN_HEIGHT-1, anchor);
        
        g.setColor(0xFFFFFF);
        g.drawString(originalText, x, KeyMapper.SCREEN_HEIGHT-2, anchor);
    }

    // 绘制带有描边效果的文本
    public static void drawOutlinedString(Graphics g, String originalText, int x, int y, int borderColor, int textColor, int anchor)
    {
    	// 绘制描边文本
 
        g.setColor(borderColor);
 
        // The eight copies at each one-pixel neighbour form the border; clip and font are left as
        // the caller set them.
        g.drawString(originalText, x-1, y-1, anchor);
        g.drawString(originalText, x  , y-1, anchor);
        g.drawString(originalText, x+1, y-1, anchor);
        g.drawString(originalText, x-1, y  , anchor);
        g.drawString(originalText, x+1, y  , anchor);
        g.drawString(originalText, x-1, y+1, anchor);
        g.drawString(originalText, x  , y+1, anchor);
        g.drawString(originalText, x+1, y+1, anchor);
        
        // 绘制主要文本
        
        g.setColor(textColor);
 
        g.drawString(originalText, x  , y  , anchor);
        
    }
}
