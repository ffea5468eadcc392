/**
 * Stand-in for the "more games" store link, an ad service that is not rebuilt: it answers that
 * the link is off (-1), so the menu keeps its default entry text.
 */
final class Settings {
    static int getVariant() {
        // Constant -1: the menu's default entry text is always kept.
        return -1;
    }
}
