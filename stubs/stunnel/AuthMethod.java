// Working replacement for the stunnel library's AuthMethod (not served): how the client authenticates.
// StunnelBuilder writes a PSKsecrets file for PSK.
package stunnel;

public enum AuthMethod {
    PSK
}
