package app.glide;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

/**
 * Extends {@link GlideRegistrar} with a configuration hook and an enable flag.
 */
public abstract class GlideConfigurator extends GlideRegistrar {

    /**
     * Enabled by default; subclasses override this to turn Glide off.
     */
    public boolean isGlideEnabled() {
        return true;
    }

    /**
     * Empty by default; override it to adjust the builder.
     */
    public void configureGlide( @NotNull Context context, @NotNull com.bumptech.glide.GlideBuilder builder ) { }

}
