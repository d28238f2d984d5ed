/**
 * The limits are fixed per instance; everything else starts cleared, with chargeCount at one.
 */
public class GameConfig {
	public final byte minValue;
	public final byte maxValue;
	public final byte stepValue;
	public Sprite owner;
	public byte jumpDir, invulnTimer, chargeCount;
	public boolean jumping, locked;
	public int score, comboIndex, comboTimer;

	public GameConfig(Sprite owner) {
		minValue = -30;
		maxValue = 30;
		stepValue = 10;
		this.owner = owner;
		locked = false;
		chargeCount = 1;
		jumping = false;
		comboIndex = 0;
		comboTimer = 0;
	}
}
