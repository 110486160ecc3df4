// Working replacement for the stunnel library's StunnelBuilder (not served): it writes a stunnel
// config with the options the caller set and runs Debian's stunnel4 binary (package stunnel4) as a
// separate process, instead of the library's bundled native stunnel.
package stunnel;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import link.infra.sslsockspro.service.StunnelService;

public class StunnelBuilder {

    private final Context context;

    public StunnelBuilder(Context context) {
        this.context = context;
    }

    public StunnelOptions newOptions() {
        return new StunnelOptions(context);
    }

    public static class StunnelOptions {

        private final Context context;
        private boolean clientMode;
        private int localPort;
        private String remoteHost;
        private int remotePort;
        private AuthMethod authMethod;
        private BasicAuth auth;
        private final List<String> options = new ArrayList<>();

        StunnelOptions(Context context) {
            this.context = context;
        }

        public StunnelOptions setClientMode(boolean clientMode) {
            this.clientMode = clientMode;
            return this;
        }

        public StunnelOptions setLocalPort(int localPort) {
            this.localPort = localPort;
            return this;
        }

        public StunnelOptions setRemote(String host, int port) {
            this.remoteHost = host;
            this.remotePort = port;
            return this;
        }

        public StunnelOptions setAuthMethod(AuthMethod authMethod) {
            this.authMethod = authMethod;
            return this;
        }

        public StunnelOptions setAuth(BasicAuth auth) {
            this.auth = auth;
            return this;
        }

        public StunnelOptions addOption(String key, String value) {
            options.add(key + " = " + value);
            return this;
        }

        public Stunnel build() {
            return new Stunnel(this);
        }
    }

    public static class Stunnel {

        private final StunnelOptions o;

        Stunnel(StunnelOptions options) {
            this.o = options;
        }

        /**
         * Starts stunnel and returns once its local port accepts connections (at most about 5 s).
         */
        public StunnelService start() throws IOException {
            File dir = o.context != null
                    ? Files.createTempDirectory(o.context.getCacheDir().toPath(), "stunnel").toFile()
                    : Files.createTempDirectory("stunnel").toFile();
            File conf = new File(dir, "stunnel.conf");
            try (PrintWriter out = new PrintWriter(conf, "UTF-8")) {
                out.println("foreground = yes");
                out.println("pid =");
                out.println("[tunnel]");
                out.println("client = " + (o.clientMode ? "yes" : "no"));
                out.println("accept = 127.0.0.1:" + o.localPort);
                out.println("connect = " + o.remoteHost + ":" + o.remotePort);
                if (o.authMethod == AuthMethod.PSK && o.auth != null) {
                    File psk = new File(dir, "psk.txt");
                    Files.write(psk.toPath(), (o.auth.username + ":" + o.auth.password + "\n")
                            .getBytes(StandardCharsets.UTF_8));
                    out.println("PSKsecrets = " + psk.getAbsolutePath());
                }
                for (String option : o.options) {
                    out.println(option);
                }
            }
            String binary = new File("/usr/bin/stunnel4").canExecute() ? "/usr/bin/stunnel4" : "stunnel";
            File log = new File(dir, "stunnel.log");
            Process process;
            try {
                process = new ProcessBuilder(binary, conf.getAbsolutePath())
                        .redirectErrorStream(true).redirectOutput(log).start();
            } catch (IOException e) {
                StunnelService.deleteDir(dir);
                throw e;
            }
            StunnelService service = new StunnelService(process, dir);
            for (int i = 0; i < 50; i++) {
                if (!process.isAlive()) {
                    break;
                }
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress("127.0.0.1", o.localPort), 200);
                    return service;
                } catch (IOException notYet) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            String output = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
            service.close();
            throw new IOException("stunnel did not listen on 127.0.0.1:" + o.localPort + "\n" + output);
        }
    }
}
