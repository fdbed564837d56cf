/*
 * Runs the program in a fresh JVM for each scenario, types whitespace-separated menu numbers on
 * its standard input and asserts on the lines it prints. run sets the library path and the
 * K8055N_CARDS environment value, writes the whole script, closes the input, then reads all output
 * before waiting for exit. lines keeps only output lines with a given prefix, so each test
 * compares just the relevant lines in order. Tests share no state, since every call starts a new
 * process.
 */
package k8055n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Starts the program as a user does, with the stand-in library from target/ and the plugged-in
 * cards in K8055N_CARDS, types menu numbers and reads what it prints.
 */
class K8055NTest
{
    private static String run(String cards, String input) throws Exception
    {
        // Uses the same Java runtime that runs the tests, and merges stderr into stdout so stack
        // traces land in the returned text where the "Exception" checks can see them.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=target", "-cp", "target/classes", "k8055n.K8055N").redirectErrorStream(true);
        builder.environment().put("K8055N_CARDS", cards);
        Process process = builder.start();
        // Closing the stream gives the child end of input, so a script that ends without 0, such
        // as "1 1", still lets the process finish instead of leaving readAllBytes waiting.
        try (OutputStream in = process.getOutputStream())
        {
            in.write(input.getBytes());
        }
        // Output is drained before waitFor so the child cannot block on a full pipe.
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    private static List<String> lines(String out, String prefix)
    {
        // Order and duplicates are kept, so assertions can match exact sequences.
        return out.lines().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    void unknownNumberShowsMenuAgainAndZeroExits() throws Exception
    {
        // 99 is not a menu entry, so the menu is shown again, and 0 then exits, giving exactly two
        // prompts.
        String out = run("1", "99 0");
        assertEquals(2, lines(out, "Select function:").size());
        assertFalse(out.contains("Exception"), out);
    }

    @Test
    void openAndClose() throws Exception
    {
        String out = run("1", "1 0 2 24 0");
        assertTrue(out.contains("Card 0 opened."), out);
        assertEquals(List.of("Digital output data = -1"), lines(out, "Digital output"));

        out = run("1", "1 1");
        assertTrue(out.contains("Card 1 not found."), out);
        assertEquals(1, lines(out, "Select function:").size());
        assertFalse(out.contains("Exception"), out);
    }

    @Test
    void searchAndSetCurrentDevice() throws Exception
    {
        // With cards "5" the search reports addresses 0 and 2, and with "0" it reports none.
        String out = run("5", "22 1 0 16 3 1 2 16 7 23 0 24 23 2 24 0");
        assertEquals(List.of("Card address 0 was found.", "Card address 2 was found."), lines(out, "Card address"));
        assertEquals(List.of("Digital output data = 3", "Digital output data = 7"), lines(out, "Digital output"));

        assertTrue(run("0", "22 0").contains("No devices was found."));
    }

    @Test
    void analogOutputs() throws Exception
    {
        String out = run("1", "1 0 5 1 100 25 6 10 20 25 7 1 25 9 1 25 8 25 10 25 0");
        assertEquals(List.of("Analog Ch1 = 100", "Analog Ch2 = 0", "Analog Ch1 = 10", "Analog Ch2 = 20",
                "Analog Ch1 = 0", "Analog Ch2 = 20", "Analog Ch1 = 255", "Analog Ch2 = 20",
                "Analog Ch1 = 0", "Analog Ch2 = 0", "Analog Ch1 = 255", "Analog Ch2 = 255"), lines(out, "Analog"));
    }

    @Test
    void analogInputs() throws Exception
    {
        String out = run("1", "1 0 6 10 20 3 4 2 0");
        assertEquals(List.of("Analog Ch1 = 10", "Analog Ch2 = 20", "Analog Ch2 = 20"), lines(out, "Analog"));
    }

    @Test
    void digitalOutputs() throws Exception
    {
        // Clearing channel 3 of 255 gives 251, which is 255 minus 4; setting channel 5 on 0 gives
        // 16.
        String out = run("1", "1 0 11 24 13 3 24 12 24 14 5 24 16 170 24 0");
        assertEquals(List.of("Digital output data = 255", "Digital output data = 251", "Digital output data = 0",
                "Digital output data = 16", "Digital output data = 170"), lines(out, "Digital output"));
    }

    @Test
    void digitalInputs() throws Exception
    {
        String out = run("1", "1 0 16 245 15 1 15 2 17 0");
        assertEquals(List.of("Digital Ch1 = true", "Digital Ch2 = false", "Digital input data = 21"), lines(out, "Digital"));
    }

    @Test
    void counters() throws Exception
    {
        String out = run("1", "1 0 20 2 5000 16 3 16 0 16 3 16 0 18 1 18 2 19 1 18 1 0");
        assertEquals(List.of("Counter 1 value is: 2", "Counter 2 value is: 1", "Counter 1 value is: 0"), lines(out, "Counter"));
    }

    @Test
    void version() throws Exception
    {
        // (?s) lets .* span newlines, and the version must be four dot-separated numbers ending
        // its line.
        assertTrue(run("1", "21 0").matches("(?s).*DLL Version: \\d+\\.\\d+\\.\\d+\\.\\d+\n.*"));
    }

    @Test
    void pwm() throws Exception
    {
        String out = run("1", "1 0 26 2 128 1 25 0");
        assertEquals(List.of("Analog Ch1 = 0", "Analog Ch2 = 128"), lines(out, "Analog"));
    }
}
