// Working replacement for the stunnel library's BasicAuth (not served): the user name and password;
// with AuthMethod.PSK they are the PSK identity and key.
package stunnel;

public class BasicAuth {

    final String username;
    final String password;

    public BasicAuth(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
