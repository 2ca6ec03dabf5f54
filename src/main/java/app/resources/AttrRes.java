/*
 * Declares attribute resource IDs as public static int fields, each starting out equal to the
 * number in its name, so code can name an attribute by field instead of by literal.
 */
package app.resources;

/** Attribute resource IDs, each named after its numeric value. */
public abstract class AttrRes {
    /**
     * Declaration order is not numeric: 2130969927 comes first, ahead of the run that rises from
     * 2130968642, so look fields up by name, not by position.
     */
    public static int attr_2130969927 = 2130969927;
    public static int attr_2130968642 = 2130968642;
    public static int attr_2130968697 = 2130968697;
    public static int attr_2130968698 = 2130968698;
    public static int attr_2130968749 = 2130968749;
    public static int attr_2130968763 = 2130968763;
    public static int attr_2130968778 = 2130968778;
    public static int attr_2130968819 = 2130968819;
    public static int attr_2130968820 = 2130968820;
    public static int attr_2130968833 = 2130968833;
    public static int attr_2130968839 = 2130968839;
    public static int attr_2130968844 = 2130968844;
    public static int attr_2130968849 = 2130968849;
    public static int attr_2130969024 = 2130969024;
    public static int attr_2130969026 = 2130969026;
    public static int attr_2130969027 = 2130969027;
    public static int attr_2130969028 = 2130969028;
    public static int attr_2130969031 = 2130969031;
    public static int attr_2130969298 = 2130969298;
    public static int attr_2130969492 = 2130969492;
    public static int attr_2130969506 = 2130969506;
    public static int attr_2130969518 = 2130969518;
    /**
     * This value also appears as entry 5 of StyleableRes.attrs_16843277_2130968912, so the two
     * files must keep it in step.
     */
    public static int attr_2130969586 = 2130969586;
    public static int attr_2130969662 = 2130969662;
    public static int attr_2130969850 = 2130969850;
    public static int attr_2130969880 = 2130969880;
    public static int attr_2130969891 = 2130969891;
}
