// Stand-in for the mobile-ads SDK's reward item (b3.b_2): the reward a shown rewarded ad grants.
package b3;

public class b_2 {
    private final String type;
    private final int amount;

    b_2(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    @Override
    public String toString() {
        return amount + " " + type;
    }
}
