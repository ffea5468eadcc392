/**
 * Platform query used when the credits close: whether the menu panel opens in their place. It
 * answers no, so closing goes back to the main menu.
 */
final class Platform {
    static boolean isMenuEnabled() {
        // Always false, so the credits always close back to the main menu.
        return false;
    }
}
