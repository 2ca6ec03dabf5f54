package app.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

import org.jetbrains.annotations.NotNull;

/**
 * Hook for registering Glide components; does nothing by default.
 */
public abstract class GlideRegistrar {

    /**
     * Empty by default; subclasses override it to register components.
     */
    public void registerComponents( @NotNull Context context, @NotNull Glide glide, @NotNull Registry registry ) { }

}
