/*
 * Declares view ID resources as public static int fields, each starting at the number in its name,
 * so layouts and code can share one named constant per view.
 */
package app.resources;

/** View ID resources, each named after its numeric value. */
public abstract class IdRes {
    /**
     * The six values from 2131297169 to 2131297193 are declared first, ahead of the run that rises
     * from 2131296425, so declaration order is not numeric order.
     */
    public static int id_2131297169 = 2131297169;
    public static int id_2131297170 = 2131297170;
    public static int id_2131297171 = 2131297171;
    public static int id_2131297172 = 2131297172;
    public static int id_2131297173 = 2131297173;
    public static int id_2131297193 = 2131297193;
    public static int id_2131296425 = 2131296425;
    public static int id_2131296471 = 2131296471;
    public static int id_2131296479 = 2131296479;
    public static int id_2131296496 = 2131296496;
    public static int id_2131296498 = 2131296498;
    public static int id_2131296499 = 2131296499;
    public static int id_2131296667 = 2131296667;
    /**
     * Values here are near each other but not contiguous (2131296855, then 2131296857 to
     * 2131296860, then 2131296863 to 2131296867), so one ID cannot be computed from another.
     */
    public static int id_2131296855 = 2131296855;
    public static int id_2131296857 = 2131296857;
    public static int id_2131296858 = 2131296858;
    public static int id_2131296859 = 2131296859;
    public static int id_2131296860 = 2131296860;
    public static int id_2131296863 = 2131296863;
    public static int id_2131296864 = 2131296864;
    public static int id_2131296865 = 2131296865;
    public static int id_2131296866 = 2131296866;
    public static int id_2131296867 = 2131296867;
    public static int id_2131296870 = 2131296870;
    public static int id_2131296877 = 2131296877;
    public static int id_2131296879 = 2131296879;
    public static int id_2131296883 = 2131296883;
    public static int id_2131297001 = 2131297001;
    public static int id_2131297096 = 2131297096;
    public static int id_2131297097 = 2131297097;
    /**
     * 2131297165 and 2131297168 close the list just below 2131297169, which opens it.
     */
    public static int id_2131297165 = 2131297165;
    public static int id_2131297168 = 2131297168;
}
