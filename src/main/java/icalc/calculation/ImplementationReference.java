/*
 * Common base for a named package member. It pairs the package and short name with the Java
 * reflection member behind them and with manual text. getAbsoluteName joins package and name with
 * a dot: package "math" and name "x" give "math.x". toString gives the short name only.
 */
package icalc.calculation;

import java.lang.reflect.AccessibleObject;

public abstract class ImplementationReference<JavaMember extends AccessibleObject> {

    private final String packageName;
    private final String name;
    private final String manualInfo;
    private final JavaMember member;

    public ImplementationReference(String packageName, String name, JavaMember member) {
        this(packageName, name, member, null);
    }

    public ImplementationReference(String packageName, String name, JavaMember member, String manualInfo) {
        this.packageName = packageName;
        this.member = member;
        this.name = name;
        // A null manual text is replaced by a fixed placeholder, so getManualInfo never returns
        // null.
        this.manualInfo = manualInfo == null ? "No documentation available" : manualInfo;
    }

    public String getAbsoluteName() {
        return packageName + "." + name;
    }

    public String getName() {
        return name;
    }

    public String getManualInfo() {
        return manualInfo;
    }

    public JavaMember getJavaMember() {
        return member;
    }

    @Override
    public String toString() {
        return name;
    }

}
