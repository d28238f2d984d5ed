/**
 * The limits are fixed per instance; everything else starts cleared, with count at one.
 */
public class GameConfig {
	public final byte minValue;
	public final byte maxValue;
	public final byte stepValue;
	public Sprite owner;
	public byte speed, level, count;
	public boolean enabled, visible;
	public int score, hits, timer;

	public GameConfig(Sprite owner) {
		minValue = -30;
		maxValue = 30;
		stepValue = 10;
		this.owner = owner;
		visible = false;
		count = 1;
		enabled = false;
		hits = 0;
		timer = 0;
	}
}
