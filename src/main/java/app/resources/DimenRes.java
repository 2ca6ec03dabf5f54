/*
 * Declares dimension resource IDs as public static int fields, each initialised to the number its
 * name carries, so callers can pass a named field wherever a dimension resource ID is expected.
 */
package app.resources;

/** Dimension resource IDs, each named after its numeric value. */
public abstract class DimenRes {
    /**
     * The first nine fields, 2131165695 to 2131165785, come before the smaller values, which rise
     * from 2131165309 to 2131165673 below; the list is not sorted as a whole.
     */
    public static int dimen_2131165695 = 2131165695;
    public static int dimen_2131165697 = 2131165697;
    public static int dimen_2131165728 = 2131165728;
    public static int dimen_2131165762 = 2131165762;
    public static int dimen_2131165774 = 2131165774;
    public static int dimen_2131165782 = 2131165782;
    public static int dimen_2131165783 = 2131165783;
    public static int dimen_2131165784 = 2131165784;
    public static int dimen_2131165785 = 2131165785;
    public static int dimen_2131165309 = 2131165309;
    public static int dimen_2131165319 = 2131165319;
    public static int dimen_2131165334 = 2131165334;
    public static int dimen_2131165335 = 2131165335;
    public static int dimen_2131165341 = 2131165341;
    /**
     * 2131165581 to 2131165590 are ten consecutive IDs, yet each has its own field; nothing here
     * derives one from another by adding an offset.
     */
    public static int dimen_2131165581 = 2131165581;
    public static int dimen_2131165582 = 2131165582;
    public static int dimen_2131165583 = 2131165583;
    public static int dimen_2131165584 = 2131165584;
    public static int dimen_2131165585 = 2131165585;
    public static int dimen_2131165586 = 2131165586;
    public static int dimen_2131165587 = 2131165587;
    public static int dimen_2131165588 = 2131165588;
    public static int dimen_2131165589 = 2131165589;
    public static int dimen_2131165590 = 2131165590;
    public static int dimen_2131165648 = 2131165648;
    public static int dimen_2131165649 = 2131165649;
    public static int dimen_2131165651 = 2131165651;
    public static int dimen_2131165655 = 2131165655;
    public static int dimen_2131165656 = 2131165656;
    public static int dimen_2131165657 = 2131165657;
    /**
     * Another consecutive run, 2131165669 to 2131165673, ends the list and stays below 2131165695
     * at the top.
     */
    public static int dimen_2131165669 = 2131165669;
    public static int dimen_2131165670 = 2131165670;
    public static int dimen_2131165671 = 2131165671;
    public static int dimen_2131165672 = 2131165672;
    public static int dimen_2131165673 = 2131165673;
}
