// Working replacement for SSLSocks' StunnelService (not served): the handle of one stunnel4 process
// started by stunnel.StunnelBuilder; close() ends the process and removes its config files.
package link.infra.sslsockspro.service;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class StunnelService {

    private final Process process;
    private final File dir;

    public StunnelService(Process process, File dir) {
        this.process = process;
        this.dir = dir;
    }

    public void close() throws IOException {
        process.destroy();
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        deleteDir(dir);
    }

    public static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }
}
