/**
 * Layout offsets derived from GameConfig dimensions.
 */
public interface LayoutConstants {
    /**
     * Adding 1 before halving rounds to nearest; with defaultHeight 160, (20+1)/2 gives 10.
     */
    static final int titleY = (20 * GameConfig.defaultHeight / 160 + 1) / 2;
    static final int pageTextWidth = 128 - (20 * GameConfig.defaultWidth / 120 + 1) / 2;
    /**
     * With defaultHeight 160, this is 128 - (80+1)/2 = 88.
     */
    static final int centerOffset = 128 - (80 * GameConfig.defaultHeight / 160 + 1) / 2;
}
