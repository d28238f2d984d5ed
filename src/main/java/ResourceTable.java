/**
 * Object kinds and the .anj animation file of each (resourceNames[n] belongs to resourceKeys[n]).
 */
public final class ResourceTable {
    /**
     * SpriteSet.indexOf searches this array linearly and loads by position, so kinds 60 and 61,
     * and 71 to 75, each read their shared file separately.
     */
    public static final short[] resourceKeys = { 0, 3, 4, 12, 13, 60, 61, 62, 71, 72, 73, 74, 75, 80, 81, 90 };

    public static final String[] resourceNames = { "hero", "soldier", "gunner", "medkit", "oneup", "gun", "gun",
            "missile", "enemyshot", "enemyshot", "enemyshot", "enemyshot", "enemyshot", "blast", "spark", "door" };
}
