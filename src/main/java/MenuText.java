/**
 * Menu labels in the order of MenuScreen's cases 1 to 6.
 */
public final class MenuText {
    // new game, continue, help, sound, about, exit
    public static final String[] mainMenu = { "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f",
            "\u6e38\u620f\u5e2e\u52a9", "\u97f3\u91cf\u8bbe\u7f6e", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" };

    // resume, save, help, sound, about, end the game
    public static final String[] pauseMenu = { "\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f",
            "\u6e38\u620f\u5e2e\u52a9", "\u97f3\u91cf\u8bbe\u7f6e", "\u5173\u4e8e", "\u7ed3\u675f\u6e38\u620f" };
}
