/**
 * An action a level runs on touch, on a flag change or on a death: either a trigger area of the
 * level (hitBox, levelName, spawnX/Y, slot) or the trigger an object carries. GameScreen documents
 * the actions and the modes held in flags.
 */
public class ObjectTrigger {
    /**
     * -1 is none; 1 to 30 set a flag bit; the other negative values are GameScreen's actions.
     */
    public int action = -1;
    public int actionValue;
    public int flags;
    /**
     * Stays -1 unless a record sets property 33.
     */
    public int targetId = -1;

    /**
     * The sound played on touch (-1 for none); a door's level code.
     */
    public short code = -1;

    /**
     * Stays -1 unless a record sets property 13.
     */
    public int id = -1;

    /**
     * 1 while a level trigger can still fire.
     */
    public int active = 1;

    /**
     * Holds x, y, width, height: Level.load fills x and y from the record's position, and
     * properties 0 and 1 fill width and height.
     */
    public int[] hitBox = new int[4];
    public String levelName;
    /**
     * Set from properties 24, 25 and 26 of a trigger area record; 0 when absent.
     */
    public int slot;
    public int spawnX;
    public int spawnY;
}
