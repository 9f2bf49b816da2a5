package fm.icelink;

import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Debian's coturn on 127.0.0.1 on a free port, with the long-term credential user alice:secret in
 * test.realm, relaying on ports 49200 to 49300.
 */
class TurnServer
{
    private static Process process;
    static int port;

    static void start() throws Exception
    {
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            port = probe.getLocalPort();
        }
        process = new ProcessBuilder("turnserver", "-n", "--listening-ip=127.0.0.1", "--listening-port=" + port, "--relay-ip=127.0.0.1",
            "--min-port=49200", "--max-port=49300", "--lt-cred-mech", "--user=alice:secret", "--realm=test.realm", "--no-tls", "--no-dtls",
            "--no-cli", "--allow-loopback-peers", "--log-file=stdout").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    static void stop()
    {
        process.destroy();
    }
}
