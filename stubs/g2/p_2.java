// Stand-in for the mobile-ads SDK's user-earned-reward listener (g2.p_2).
package g2;

public interface p_2 {

    void a(b3.b_2 item);
}
