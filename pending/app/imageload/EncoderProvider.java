package app.imageload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.imageload.c_2;

/** A {@link FileEncoder} that also looks up a value from the given options. */
public interface EncoderProvider extends FileEncoder {

  /**
   * Nullable, so callers must handle a missing result for the given options.
   */
  @Nullable
  c_2 getEncoder(@NonNull Options options);

}
