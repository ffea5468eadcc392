/**
 * The device set-up the canvas runs once, when it is built: it keeps the MIDlet, the canvas and
 * the logical screen size (176 x 208, drawn at twice that size).
 */
final class CanvasSetup {
    static GloftCSIN midlet;
    static GameCanvas canvas;
    static int width;
    static int height;

    static void init(GloftCSIN owner, GameCanvas gameCanvas, int w, int h) {
        midlet = owner;
        canvas = gameCanvas;
        width = w;
        height = h;
    }

    /** Whether init has run. */
    static boolean isLoaded() {
        // Only init sets canvas, so an init given a null canvas still leaves this false.
        return canvas != null;
    }
}
