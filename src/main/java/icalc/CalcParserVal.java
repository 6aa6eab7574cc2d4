/*
 * A plain value holder with four public slots: int, double, String and Object. Each constructor
 * fills only the slot that matches its argument type, and the other slots keep their defaults.
 */
package icalc;

public class CalcParserVal {

    public int ival;

    public double dval;

    public String sval;

    public Object obj;

    public CalcParserVal() {
    }

    public CalcParserVal(int val) {
        ival = val;
    }

    public CalcParserVal(double val) {
        dval = val;
    }

    public CalcParserVal(String val) {
        sval = val;
    }

    public CalcParserVal(Object val) {
        obj = val;
    }
}
