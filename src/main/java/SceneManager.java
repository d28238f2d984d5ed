/**
 * The screens MainCanvas shows for its states 0 to 3.
 */
public class SceneManager {
    public Screen[] screens;

    public SceneManager(MainCanvas canvas) {
        // The array index is the state number, so this order must match MainCanvas's states 0 to
        // 3.
        screens = new Screen[] { new StoryScreen(canvas), new CreditsScreen(canvas),
                new TitleScreen(canvas), new VolumeScreen(canvas) };
    }
}
