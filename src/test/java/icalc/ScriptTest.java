/*
 * Runs scripts the way users do: each test starts a new JVM on icalc.Main with the same Java
 * binary and classpath, then compares what that process wrote to stdout and stderr. run collects
 * both streams in files in the shared temp directory, and script writes the source to one fixed
 * file that each test overwrites. Standard error lines containing " overrides " are filtered out
 * before comparing, so only the script's own messages are checked.
 */
package icalc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Script mode, run as users run it: a new JVM on icalc.Main with the script's path.
 */
class ScriptTest {

    @TempDir
    static Path dir;

    /** Standard output and standard error of one run. */
    static String[] run(String... args) throws Exception {
        // Uses the running JVM's java binary and class path so the child process finds the icalc
        // classes.
        List<String> command = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "icalc.Main"));
        command.addAll(Arrays.asList(args));
        File out = dir.resolve("out.txt").toFile();
        File err = dir.resolve("err.txt").toFile();
        // Redirecting to a file replaces its earlier content. Both files are read only after the
        // process ends; the exit code is not checked.
        Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
        process.waitFor();
        return new String[] {Files.readString(out.toPath()), Files.readString(err.toPath())};
    }

    static File script(String source) throws Exception {
        return Files.writeString(dir.resolve("script.ic"), source).toFile();
    }

    @Test
    void runsScriptWithEchoToStdoutAndEchoerrToStderr() throws Exception {
        String[] output = run(script(String.join("\n",
                "function fact(n) {",
                "  if (n <= 1) return 1",
                "  return n * fact(n - 1)",
                "}",
                "echo(fact(10))",
                "echo(7 / 2); echo(7 / 2.0); echo(2 ** 10); echo(\"a\" + 1)",
                "m = [1, 2, [3, 4]]",
                "m[2][0] = 30",
                "echo(m); echo(length(m))",
                "s = 0",
                "for (i = 0; i < 5; i++) s = s + i",
                "echo(s)",
                "i = 0",
                "while (1) { i++; if (i >= 3) break }",
                "do { i-- } while (i > 0)",
                "echo(i); echo(def \"s\"); s =",
                "echo(def \"s\"); echo(math.sqrt(16)); echo(MD5(\"abc\")); echo(tohex(255))",
                "echoerr(\"to stderr\")")).getPath());
        // Traced: 10! = 3628800, 7 / 2 = 3, 7 / 2.0 = 3.5, 2 ** 10 = 1024. The loop sums s = 0 + 1
        // + 2 + 3 + 4 = 10. The while and do loops bring i up to 3 and back to 0. def gives 1
        // before "s =" deletes s and 0 after. The final "" comes from the trailing newline.
        assertEquals(String.join("\n", "3628800", "3", "3.5", "1024", "a1", "[1, 2, [30, 4]]", "3", "10",
                "0", "1", "0", "4.0", "900150983cd24fb0d6963f7d28e17f72", "ff", ""), output[0]);
        // Besides the overload notes, nothing else: no warning about the package manuals either.
        assertEquals(List.of("to stderr"), output[1].lines()
                .filter(line -> !line.contains(" overrides ")).toList());
    }

    @Test
    void reportsScriptErrorWithFileLineColumnSourceAndPointer() throws Exception {
        File file = script("x = 1\n\techo(x + nothing)\necho(\"not reached\")\n");
        String[] output = run(file.getPath());
        assertEquals("", output[0]);
        List<String> lines = output[1].lines().filter(line -> !line.contains(" overrides ")).toList();
        // The tab counts as one column, so "nothing" starts at column 11. The pointer line repeats
        // the tab and then nine spaces, so the "!" sits under the name; the path is given in
        // canonical form.
        assertEquals(List.of(file.getCanonicalPath() + ":2:11: No such constant found (nothing): Check name.",
                "\techo(x + nothing)", "\t         !"), lines);
    }

    @Test
    void reportsSyntaxErrorAtTheOffendingToken() throws Exception {
        File file = script("y = (2 +\n");
        // The input ends after "+", so the error points at that last token, column 8.
        assertEquals(List.of(file.getCanonicalPath() + ":1:8: syntax error", "y = (2 +", "       !"),
                run(file.getPath())[1].lines().filter(line -> !line.contains(" overrides ")).toList());
    }

    @Test
    void rejectsTwoArguments() throws Exception {
        // The argument-count message goes to standard output, not standard error.
        assertEquals("Bad argument count.\n", run("a.ic", "b.ic")[0]);
    }
}
