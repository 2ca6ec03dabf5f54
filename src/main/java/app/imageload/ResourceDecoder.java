package app.imageload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;

/**
 * Decodes resources from a given source.
 *
 * @param <X> The type of the data the {@link ResourceDecoder} can decode.
 * @param <Z> The type of the resource it decodes.
 */
public interface ResourceDecoder<X, Z> {

  /**
   * Returns whether the given source can be decoded with the given options.
   *
   * @param source The data to decode.
   * @param options The options for the given data.
   * @throws IOException Any exception that may be thrown while checking the source.
   */
  boolean handles(@NonNull X source, @NonNull Options options) throws IOException;

  /**
   * Returns a resource decoded from the given source.
   *
   * @param source The data to decode.
   * @param width The requested width in pixels.
   * @param height The requested height in pixels.
   * @param options The options for the given data.
   * @throws IOException Any exception that may be thrown to indicate an error during decode.
   */
  @Nullable
  Resource<Z> decode(@NonNull X source, int width, int height, @NonNull Options options)
      throws IOException;
}
