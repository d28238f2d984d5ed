/*
 * Loads "/<name>.png" with Image.createImage and answers null instead of throwing on any failure,
 * so a caller such as SpriteSet.drawFrame must check for null.
 */
import javax.microedition.lcdui.Image;

/**
 * Loads the PNG images of the MIDlet's resources.
 */
public class ResourceCache {

    /**
     * Returns "/name.png", or null when it is missing or unreadable.
     */
    public Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }
}
