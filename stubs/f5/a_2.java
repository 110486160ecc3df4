// Stand-in for the consent SDK's (UMP) error listeners (f5.a_2): the update failure listener and the
// form-dismissed listener (error null = no error).
package f5;

public interface a_2 {

    void a(e_2 error);
}
