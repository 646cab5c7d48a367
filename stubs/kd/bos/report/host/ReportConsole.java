// Stand-in for the host platform's client: reads a data file, then one command a line.
package kd.bos.report.host;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import kd.bos.orm.DataStore;

public class ReportConsole {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: ReportConsole <data file>");
            System.exit(2);
        }
        DataStore.load(Path.of(args[0]));
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        ReportHost host = new ReportHost(out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                host.run(line);
            } catch (Throwable e) {
                out.println("error: " + e);
            }
        }
    }
}
