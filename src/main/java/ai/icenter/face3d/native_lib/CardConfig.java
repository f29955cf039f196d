/*
 * Holds two settings passed with each native card validation call: a flag named isCheckAutoCard,
 * off by default, and an integer type, 0 by default.
 */
package ai.icenter.face3d.native_lib;

public class CardConfig {
    public boolean isCheckAutoCard = false;
    public int type = 0;

    public CardConfig() {

    }
    public CardConfig(boolean isCheckAutoCard, int type) {
        this.isCheckAutoCard = isCheckAutoCard;
        this.type = type;
    }
}
