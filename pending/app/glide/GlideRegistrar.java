package app.glide;

import android.content.Context;

import com.bumptech.glide.h_2;

import org.jetbrains.annotations.NotNull;

/**
 * Hook for registering Glide components; does nothing by default.
 */
public abstract class GlideRegistrar {

    /**
     * Empty by default; subclasses override it to register components.
     */
    public void registerComponents( @NotNull Context context, @NotNull com.bumptech.glide.b_2 builder, @NotNull h_2 glide ) { }

}
