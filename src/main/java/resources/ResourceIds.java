/*
 * Holds three fixed resource id ints in static, non-final fields.
 */
package resources;

public abstract class ResourceIds {
    public static int firstResourceId = 2131165353;
    public static int secondResourceId = 2131165354;
    public static int thirdResourceId = 2131165355;
}
