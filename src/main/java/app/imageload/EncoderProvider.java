package app.imageload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.engine.Resource;

/** A {@link FileEncoder} that also looks up a value from the given options. */
public interface EncoderProvider<T> extends FileEncoder<Resource<T>> {

  /**
   * Nullable, so callers must handle a missing result for the given options.
   */
  @Nullable
  EncodeStrategy getEncoder(@NonNull Options options);

}
