/*
 * Holds one resource id int in a static, non-final field.
 */
package resources;

public abstract class SingleResourceIds {
    public static int resourceId = 2130969671;
}
