package com.midanix.ARThreadCount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as users do, in a child process working in a temporary folder, against the
 * stand-in servers in stubs/servers.
 */
class ARThreadCountTest
{
    /**
     * JUnit fills this with an empty folder for each test method, so files written by one test
     * never show up in another.
     */
    @TempDir
    Path dir;
    /**
     * Holds the merged standard output and error of the latest run, replaced on every call.
     */
    String console;

    /**
     * Returns the child's exit code. It needs the program compiled into target/classes and the
     * tests started from the project folder, because both relative paths are resolved against the
     * current folder.
     */
    int run(String... args) throws Exception
    {
        List<String> command=new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Darserver.dir="+Paths.get("stubs/servers").toAbsolutePath(), "-cp", Paths.get("target/classes").toAbsolutePath().toString(),
                "com.midanix.ARThreadCount.ARThreadCount"));
        command.addAll(Arrays.asList(args));
        // Merging the error stream lets console hold both outputs. Reading that stream to its end
        // before waitFor keeps the child from stalling on a full pipe.
        Process process=new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        console=new String(process.getInputStream().readAllBytes());
        return process.waitFor();
    }

    String read(String file) throws Exception
    {
        return Files.readString(dir.resolve(file));
    }

    @Test
    void reportsEachPortOfOneServer() throws Exception
    {
        // A non-numeric -t value puts the TCP Port error on the report's first line, yet the run
        // still exits with 0.
        assertEquals(0, run("-x", "arserver1", "-u", "Demo", "-p", "demo", "-t", "abc", "-o", "out.log"));
        String out=read("out.log");
        assertTrue(out.startsWith("Error processing TCP Port, using Port Mapper\r\nNorthwind Utilities - http://utilities.example\r\nARThreadCount 1.1.7\r\n"), out);
        assertTrue(out.contains("\r\narserver1\r\n\tReported Start Time : "), out);
        assertTrue(out.contains("\tUptime: 1 Day(s) 1 Hour(s) 1 Min(s) 1 second(s)\r\n"), out);
        // Queue 390600 is refused with ERROR (8201): no Current and no exception line.
        assertTrue(out.contains("\tRPC Port 390600 (Admin): Min/Max = 1/1\r\n\tRPC Port 390603"), out);
        // A current count of 7 above the maximum of 6 adds a warning line just ahead of that
        // port's own line.
        assertTrue(out.contains("\tError on port 390620: Remedy server reporting > max possible on port, please contact BMC to see if Patch is available\r\n"
                +"\tRPC Port 390620 (Fast): Min/Max = 2/6 Current: 7\r\n"), out);
        assertTrue(out.contains("\tRPC Port 390635 (List): Min/Max = 2/8 Current: 3\r\n"), out);
        assertFalse(out.contains("Exception on port"), out);
        // A port whose thread count can't be read keeps its Min/Max line, and the ports after it are reported.
        assertEquals(0, run("-x", "arserver2", "-u", "Demo", "-p", "demo", "-o", "two.log"));
        out=read("two.log");
        // The Exception line follows straight after a Min/Max line that has no Current part.
        assertTrue(out.contains("\tRPC Port 390697 (Extension Private - CMDB Admin): Min/Max = 1/1\r\n\tException on port 390697: ERROR (2)"), out);
        assertTrue(out.contains("\tRPC Port 390698 (Extension Private - Reconciliation): Min/Max = 1/2 Current: 1\r\n"), out);
    }

    @Test
    void advisesEscalationMaxOnlyWhenItDiffers() throws Exception
    {
        run("-x", "arserver1", "-u", "Demo", "-p", "demo", "-o", "one.log");
        // The disabled escalation's pool of 5 is not counted.
        assertTrue(read("one.log").contains("\tRPC Port 390603 (Escalation): Min/Max = 1/1 (Max should be set to 3 to coincide with highest Escalation pool in use in workflow)\r\n"));
        run("-x", "arserver2", "-u", "Demo", "-p", "demo", "-o", "two.log");
        // When the maximum already matches, nothing is appended to the Escalation line.
        assertTrue(read("two.log").contains("\tRPC Port 390603 (Escalation): Min/Max = 1/2\r\n"));
    }

    @Test
    void notesArdbcSocketsWithNoPort() throws Exception
    {
        run("-x", "arserver1", "-u", "Demo", "-p", "demo", "-o", "out.log");
        String out=read("out.log");
        assertTrue(out.contains("\tNOTE: Server Config specifies RE-RPC-Socket: 390698 however that RPC Port is not defined on this server\r\n"), out);
        assertFalse(out.contains("Plugin-Loopback-RPC-Socket"), out);
    }

    @Test
    void reportsEachGroupServerOnceOrFallsBackToTheOne() throws Exception
    {
        assertEquals(0, run("-x", "arserver2", "-u", "Demo", "-p", "demo", "-sg", "Y", "-o", "group.log"));
        String out=read("group.log");
        // The ranking form lives on arserver1 only, so it is read through -x arserver1 below.
        assertTrue(out.contains("Error processing Group Ranking Form: ERROR (303)"), out);
        assertTrue(out.contains("Continuing processing as single server\r\narserver2\r\n"), out);
        // Falling back means no line of the report names arserver1 at all.
        assertFalse(out.contains("arserver1"), out);
        assertEquals(0, run("-x", "arserver1", "-u", "Demo", "-p", "demo", "-sg", "y", "-o", "ranked.log"));
        out=read("ranked.log");
        // Splitting with limit -1 keeps a trailing empty piece, so the piece count minus one is
        // the number of occurrences. One match gives 2 pieces, so 1, which shows the server is
        // reported exactly once.
        assertEquals(1, out.split("\r\narserver1\r\n", -1).length-1, out);
        assertEquals(1, out.split("\r\narserver2\r\n", -1).length-1, out);
        // Both servers are reported, and arserver1 comes first.
        assertTrue(out.indexOf("\r\narserver1\r\n")<out.indexOf("\r\narserver2\r\n"), out);
    }

    @Test
    void readsConfigFileWhereverMinusCStands() throws Exception
    {
        Files.writeString(dir.resolve("my.properties"), "server=arserver1\nuser=Demo\npass=demo\noutputFile=config.log\n");
        // Options given before -c still let the config file supply the server, user, password and
        // output file.
        assertEquals(0, run("-t", "0", "-c", "my.properties"));
        assertTrue(read("config.log").contains("\r\narserver1\r\n"));
        // Options after -c override the file's server and output file, while the user and password
        // still come from the file.
        assertEquals(0, run("-c", "my.properties", "-x", "arserver2", "-o", "override.log"));
        assertTrue(read("override.log").contains("\r\narserver2\r\n"));
        // With a config file that cannot be opened, the notice goes to the default
        // ARThreadCountOutput.log in the working folder, while the report still goes to the -o
        // file.
        assertEquals(0, run("-x", "arserver2", "-u", "Demo", "-p", "demo", "-o", "plain.log", "-c", "missing.properties"));
        assertTrue(read("ARThreadCountOutput.log").contains("Error opening config file, running purely on command line parameters.\r\n"));
        assertTrue(read("plain.log").contains("\r\narserver2\r\n"));
    }

    @Test
    void printsSyntaxWhenServerUserOrValueIsMissing() throws Exception
    {
        // Without -u, the program exits with 1 and prints its syntax to the console.
        assertEquals(1, run("-x", "arserver1", "-o", "out.log"));
        assertTrue(console.contains("ARThreadCount -x <server> -u <user>"), console);
        // A -p given as the last argument, with no value after it, also counts as missing.
        assertEquals(1, run("-x", "arserver1", "-u", "Demo", "-p"));
        assertTrue(console.contains("ARThreadCount -x <server> -u <user>"), console);
    }

    @Test
    void reportsLoginFailure() throws Exception
    {
        // A wrong password makes login fail with ERROR (623). The program then exits with 1 and
        // writes the error into the -o file.
        assertEquals(1, run("-x", "arserver1", "-u", "Demo", "-p", "wrong", "-o", "out.log"));
        assertTrue(read("out.log").contains("Error Logging into arserver1: ERROR (623)"));
    }
}
