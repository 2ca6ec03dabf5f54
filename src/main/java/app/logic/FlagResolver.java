package app.logic;

public abstract class FlagResolver {

    /**
     * Returns true when neither flag is set, when {@code nullResult} is set, or
     * when every set flag is allowed by its companion value.
     */
    public static final boolean resolveFlags( boolean negative, boolean positive, boolean keep, boolean dominate, boolean nullResult ) {
        if( !negative && !positive ) return true;
        // Once either flag is set, nullResult overrides both companion checks.
        if( nullResult ) return true;
        // For example, negative=true with keep=false returns false even when positive and dominate
        // are both true.
        if( negative && !keep ) return false;
        if( positive && !dominate ) return false;
        return true;
    }

}
