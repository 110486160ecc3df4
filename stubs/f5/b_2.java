// Stand-in for the consent SDK's (UMP) consent-info-update success listener (f5.b_2).
package f5;

public interface b_2 {

    void a();
}
