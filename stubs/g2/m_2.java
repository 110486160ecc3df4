// Stand-in for the mobile-ads SDK's load error (g2.m_2): the ad error a failed load reports.
package g2;

public class m_2 extends b_2 {

    public m_2(int code, String message) {
        super(code, message);
    }
}
