// A plain stand-in for the VMM server (the Virtual Matrix Manager on TCP port 9092), for running
// the app here. It answers each command with the command itself, "OK" and the lines that the
// replies file holds for that command.
//
// Run: java stubs/vmm/VmmStandIn.java <replies-file> [port]   (port 9092 by default)

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VmmStandIn
{
    private static final Map<String, List<String>> replies = new HashMap<>();

    public static void main(String[] args) throws IOException
    {
        if (args.length < 1)
        {
            System.err.println("usage: java VmmStandIn.java <replies-file> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9092;

        // One section per command: "[COMMAND]" then its reply lines; blank lines and '#' lines are skipped.
        List<String> current = null;
        for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8))
        {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            if (line.startsWith("[") && line.endsWith("]"))
                current = replies.computeIfAbsent(line.substring(1, line.length() - 1), k -> new ArrayList<>());
            else if (current != null)
                current.add(line);
        }

        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")))
        {
            System.out.println("listening on 127.0.0.1:" + port);
            while (true)
            {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    // Commands end in '\r'; '\n' is ignored and empty commands are skipped.
    private static void serve(Socket client)
    {
        try (client; InputStream in = new BufferedInputStream(client.getInputStream());
             OutputStream out = client.getOutputStream())
        {
            ByteArrayOutputStream command = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1)
            {
                if (b == '\n')
                    continue;
                if (b != '\r')
                {
                    command.write(b);
                    continue;
                }
                String c = command.toString(StandardCharsets.UTF_8);
                command.reset();
                if (c.isEmpty())
                    continue;
                System.out.println("command: " + c);
                StringBuilder reply = new StringBuilder(c).append('\r').append("OK\r");
                for (String line : replies.getOrDefault(c, List.of()))
                    reply.append(line).append('\r');
                out.write(reply.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
        catch (IOException e)
        {
            System.out.println("client closed: " + e.getMessage());
        }
    }
}
