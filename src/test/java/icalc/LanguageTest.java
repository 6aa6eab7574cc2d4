/*
 * Runs source text through CalcParser.calculate with a shared vector of earlier results, the way
 * the console does. Main.main is called once with an empty script file so that the packages are
 * registered before any test runs. memory starts as 10 and "s", reachable as $0 and $1. Variables
 * persist between calculate calls, as the matrix and control tests show by reading names set in an
 * earlier call. calc turns a result into its string form, and error returns the position and
 * message of the ScriptException thrown.
 */
package icalc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import icalc.calculation.value.IntegerValue;
import icalc.calculation.value.StringValue;
import icalc.calculation.value.Value;

import java.nio.CharBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The language, through CalcParser.calculate as the console calls it, with the packages that
 * Main.main registers.
 */
class LanguageTest {

    /**
     * Holds the empty startup script and the file that the include test writes.
     */
    @TempDir
    static Path dir;

    /**
     * Earlier results, indexed by the number after $; no test adds to it.
     */
    static final Vector<Value> memory = new Vector<>();

    @BeforeAll
    static void registerPackages() throws Exception {
        // Given a file path, Main.main runs that script instead of opening a window; the script is
        // empty, so only the package registration matters.
        Main.main(new String[] {Files.writeString(dir.resolve("empty.ic"), "").toString()});
        memory.add(new IntegerValue(10));
        memory.add(new StringValue("s"));
    }

    static String calc(String source) throws Exception {
        // String.valueOf turns a null result into "null", so tests that expect no value use
        // assertNull on calculate directly.
        return String.valueOf(CalcParser.calculate(source, memory));
    }

    /** The error's position and message, e.g. "<input>:1:5: Bad operator argument". */
    static String error(String source) {
        ScriptException e = assertThrows(ScriptException.class, () -> CalcParser.calculate(source, memory));
        return e.getFilePosition() + ": " + e.getMessage();
    }

    @Test
    void operatorsFollowCPrecedence() throws Exception {
        assertEquals("7", calc("1 + 2 * 3"));
        assertEquals("9", calc("(1 + 2) * 3"));
        // ** binds tighter than unary minus: -(2 ** 2) = -4. It groups to the right: 2 ** (3 ** 2)
        // = 2 ** 9 = 512.
        assertEquals("-4", calc("-2 ** 2"));
        assertEquals("512", calc("2 ** 3 ** 2"));
        // Two integers give truncating division; one float operand gives 3.5.
        assertEquals("3", calc("7 / 2"));
        assertEquals("3.5", calc("7 / 2.0"));
        // % comes first and subtraction groups to the left: 6 % 4 = 2, then 10 - 2 - 7 = 1.
        assertEquals("1", calc("10 - 6 % 4 - 7"));
        // Shift before bitwise or: (1 << 4) | 1 = 16 | 1 = 17.
        assertEquals("17", calc("1 << 4 | 1"));
        // With C precedence this is (5 & 3) ^ 1 = 1 ^ 1 = 0.
        assertEquals("0", calc("5 & 3 ^ 1"));
        // (1 < 2) == 1 gives 1; && !0 keeps 1; || 0 keeps 1.
        assertEquals("1", calc("1 < 2 == 1 && !0 || 0"));
        assertEquals("1", calc("~0 == -1 && +3 >= 3 && 2 != 3 && 4 > 3 && 3 <= 3 && 8 >> 2 == 2"));
        assertEquals("a1", calc("\"a\" + 1"));
        // Post-increment yields the old value: j = 0 + 10 and i becomes 1.
        assertEquals("1 10", calc("i = 0; j = i++ + 10; tostr(i) + \" \" + tostr(j)"));
        // echo yields no value, so using it as an operand fails at the start of the expression.
        assertEquals("<input>:1:1: Invalid parameter.", error("echo(1) + 1"));
        // Column 6 is where the subtraction inside the parentheses starts.
        assertEquals("<input>:1:6: Bad operator argument", error("2 * (\"a\" - 1)"));
        // The remainder by zero is reported at the start of the whole expression.
        assertEquals("<input>:1:1: Division by zero", error("7 % (1 - 1)"));
    }

    @Test
    void lexesNumbersStringsAndResults() throws Exception {
        // An exponent makes a float, and 3000000000 stays an integer even though it exceeds 32-bit
        // range.
        assertEquals("1000.0 0.25 3000000000", calc("tostr(1e3) + \" \" + tostr(2.5e-1) + \" \" + tostr(3000000000)"));
        assertEquals("q\"b\\c\n\td", calc("\"q\\\"b\\\\c\\n\\td\""));
        // $0 is 10 and $1 is "s"; a number plus a string concatenates, giving "10s".
        assertEquals("10s", calc("$0 + $1"));
        // memory holds only $0 and $1.
        assertEquals("<input>:1:5: No such result ($2)", error("1 + $2"));
        assertEquals("<input>:1:7: Invalid character '#'", error("a = 1 # comment"));
        assertEquals("<input>:1:5: Bad number '1e'", error("x = 1e"));
        assertEquals("<input>:1:5: Unterminated string", error("x = \"open"));
        // A non-ASCII letter inside a string literal is rejected by the lexer as a ParseException.
        assertInstanceOf(ParseException.class, assertThrows(ScriptException.class,
                () -> CalcParser.calculate("x = \"\u00e9\"", memory)));
        // The reader behind the lexer ends every input with one end marker, however it is read.
        CalcParserReader chars = new CalcParserReader("ab", ';');
        // Three single reads give 'a', 'b', then the ';' marker.
        assertEquals("ab;", "" + (char) chars.read() + (char) chars.read() + (char) chars.read());
        char[] buffer = new char[2];
        CalcParserReader exact = new CalcParserReader("ab", ';');
        // A buffer read returns only as many characters as fit. The following read returns just
        // the marker, with a count of 1.
        assertEquals(2, exact.read(buffer, 0, 2));
        assertEquals(1, exact.read(buffer, 0, 2));
        assertEquals(';', buffer[0]);
        CharBuffer target = CharBuffer.allocate(6).put("xy");
        // Reading into a CharBuffer appends after the "xy" already there, 3 characters in all;
        // flip exposes "xyab;".
        assertEquals(3, new CalcParserReader("ab", ';').read(target));
        assertEquals("xyab;", target.flip().toString());
    }

    @Test
    void variablesAreAssignedReadAndDeleted() throws Exception {
        assertEquals("8", calc("v1 = 4; v1 * 2"));
        assertEquals("1", calc("def \"v1\""));
        // An assignment with nothing on the right deletes v1 and yields no value, so def then
        // reports 0.
        assertNull(CalcParser.calculate("v1 =", memory));
        assertEquals("0", calc("def \"v1\""));
        assertEquals("<input>:1:5: No such constant found (v1): Check name.", error("2 + v1"));
        // Assignment groups to the right: v3 gets 3 first, then v2 gets that value.
        assertEquals("3", calc("v2 = v3 = 3; v2"));
    }

    @Test
    void matricesAreReadWrittenAndPadded() throws Exception {
        assertEquals("[1, -2.5, s, [3, 4]]", calc("m1 = [1, -2.5, \"s\", [3, +4]]"));
        assertEquals("4", calc("m1[3][1]"));
        assertEquals("[1, -2.5, s, [30, 4]]", calc("m1[3][0] = 30; m1"));
        // Assigning index 2 of an undefined name creates a vector padded with zeros up to it.
        assertEquals("[0, 0, 7]", calc("m2[2] = 7; m2"));
        assertEquals("[]", calc("[\n]"));
        assertEquals("[1, 2]", calc("m3 = [1,\n 2]\nm3"));
        // A variable is not accepted as an element of a matrix literal.
        assertEquals("<input>:1:5: syntax error", error("[1, v1]"));
        assertEquals("<input>:1:8: Vector expected.", error("n = 5; n[0]"));
        // m1[0] is the number 1, so a second index fails at the start of the expression.
        assertEquals("<input>:1:1: Matrix expected", error("m1[0][0]"));
    }

    @Test
    void controlStructuresRun() throws Exception {
        // break leaves the loop at i = 5, so c = 0 + 1 + 2 + 3 + 4 = 10.
        assertEquals("10", calc("c = 0\nfor (i = 0; i < 10; i++) { if (i == 5) break; c = c + i }\nc"));
        assertEquals("0", calc("k = 3\nwhile (k > 0) k--\nk"));
        // The do body runs once even though the condition is 0 from the start.
        assertEquals("10", calc("k = 0\ndo k = k + 10 while (0)\nk"));
        assertEquals("2", calc("if (0) r = 1\n\nelse r = 2\nr"));
        assertEquals("3", calc("if (1) {\n  r = 3\n} else {\n  r = 4\n}\nr"));
        // The else binds to the inner if, so r = 6.
        assertEquals("6", calc("if (1) if (0) r = 5 else r = 6\nr"));
        assertEquals("b", calc("if (0)\n  r = \"a\"\nelse\n\n  r = \"b\"\nr"));
        assertEquals("2 1 0", calc("i = 0\nwhile (i < 2)\n{\n  i++\n}\nfor (k = 0; k < 2; k++)\n  j = k\n"
                + "s = tostr(i) + \" \" + tostr(j)\ndo\n{\n  i--\n}\n\nwhile (i > 0)\ns + \" \" + tostr(i)"));
        assertEquals("<input>:1:3: syntax error", error("if\n(1) r = 1"));
        // z takes y's old value 5 and y becomes 6: 5 * 10 + 6 = 56.
        assertEquals("56", calc("y = 5; z = y++; z * 10 + y"));
        // Continues with y = 6: a = ++y = 7; b = y-- = 7, leaving y = 6; then --y gives 5.
        assertEquals("7 7 6 5", calc("a = ++y; b = y--; tostr(a) + \" \" + tostr(b) + \" \" + tostr(y) + \" \" + tostr(--y)"));
        // A program that ends in an if statement yields no value.
        assertNull(CalcParser.calculate("w = 1; if (1) w = 2", memory));
        assertEquals("<input>:2:5: syntax error", error("if (1) r = 1\nr = else"));
    }

    @Test
    void functionsRecurseOverloadAndKeepLocals() throws Exception {
        // 10! = 3628800.
        assertEquals("3628800", calc("function fact(n) {\n  if (n <= 1) return 1\n  return n * fact(n - 1)\n}\nfact(10)"));
        assertEquals("8", calc("function twice(x)\n{\n  return x * 2\n}\ntwice(4)"));
        // Overloads are chosen by argument count: 7, 4 * 2 = 8, and 1 + 2 = 3.
        assertEquals("7 8 3", calc("function f() { return 7 }\nfunction f(a) { return a * 2; }\n"
                + "function f(a, b) {\n\n  return a + b;\n}\ntostr(f()) + \" \" + tostr(f(4)) + \" \" + tostr(f(1, 2))"));
        // Inside the function, local is defined, so def gives 1. Outside it is not, so def gives
        // 0: 1 * 10 + 0 = 10.
        assertEquals("10", calc("function setLocal() { local = 1; return def \"local\" }\nsetLocal() * 10 + def \"local\""));
        // A bare return yields no value.
        assertNull(CalcParser.calculate("function nothing() { return }\nnothing()", memory));
        assertEquals("<input>:1:1: Function not found", error("f(1, 2, 3)"));
        calc("outer = 1");
        assertEquals("<input>:2:2: Bad return value.", error("function bad() {\n return echo(1) }\nbad()"));
        // The newline ends "outer =", which deletes outer, so def reports 0.
        assertEquals("0", calc("outer =\ndef \"outer\""));
    }

    @Test
    void includeRunsFileInSameRuntime() throws Exception {
        Path file = Files.writeString(dir.resolve("included.ic"), "shared = 7\nreturn shared * 2\n");
        // The included file runs in the same runtime: it returns 14 and leaves shared = 7 defined,
        // so 14 * 100 + 7 = 1407.
        assertEquals("1407", calc("r = include \"" + file + "\"\nr * 100 + shared"));
        ScriptException e = assertThrows(ScriptException.class, () -> CalcParser.calculate("include \"missing.ic\"", memory));
        assertEquals("Executing 'missing.ic'", e.getMessage());
        // The missing file's error is kept as the cause under a message naming the file.
        assertInstanceOf(java.io.FileNotFoundException.class, e.getCause());
        assertEquals("<input>:1:1: Bad operator parameter", error("include 1"));
    }

    @Test
    void packageFunctionsPickTheFittingOverload() throws Exception {
        // Without a package prefix, sqrt resolves to the same function as math.sqrt.
        assertEquals("4.0 4.0", calc("tostr(sqrt(16)) + \" \" + tostr(math.sqrt(16))"));
        assertEquals(String.valueOf(Math.PI), calc("PI"));
        assertEquals(String.valueOf(Math.E), calc("math.E"));
        // abs keeps the integer type for -3 and the float type for -2.5.
        assertEquals("3", calc("abs(-3)"));
        assertEquals("2.5", calc("abs(-2.5)"));
        assertEquals("6", calc("stats.sum(1, 2, 3)"));
        // Mixed int and float arguments pick the double overload: max gives 3.0 and sum gives 3.5.
        assertEquals("3.0 3.5", calc("tostr(math.max(2.5, 3)) + \" \" + tostr(stats.sum(1.5, 2))"));
        // Summing a vector stays integer and does not wrap at 32 bits.
        assertEquals("3000000001", calc("stats.sum([3000000000, 1])"));
        // Population deviation of 1, 2, 3: mean 2, squared deviations 1 + 0 + 1 = 2, 2 / 3, square
        // root 0.8164965... The varargs and vector forms agree.
        assertEquals("0.816496580927726 0.816496580927726", calc("tostr(stddev(1, 2, 3)) + \" \" + tostr(stddev([1, 2, 3]))"));
        assertEquals("2.0", calc("avg([1, 2, 3])"));
        // Only top-level elements count: 1 and the inner vector.
        assertEquals("2", calc("length([1, [2, 3]])"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", calc("crypto.SHA1(\"abc\")"));
        assertEquals("<input>:1:1: No such method found (sqrt): Check parameters", error("sqrt(\"x\")"));
        assertEquals("<input>:1:1: Function not found", error("nopackage.sqrt(4)"));
        // The dotted prefix "a.b" is rejected as a package name.
        assertEquals("<input>:1:1: Bad package name. (a.b)", error("a.b.sqrt(4)"));
    }

    @Test
    void callOnValueIsNotYetSupported() {
        // A call on a value is refused at the column where that value starts.
        assertEquals("<input>:1:1: Object oriented programming not yet supported.", error("\"abc\".f()"));
        assertEquals("<input>:1:5: Object oriented programming not yet supported.", error("1 + (2).g(3)"));
    }
}
