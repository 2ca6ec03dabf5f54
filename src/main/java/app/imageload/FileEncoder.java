package app.imageload;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Writes data for an object to a file.
 *
 * @param <T> The type of the data written.
 */
public interface FileEncoder<T> {
  /**
   * Writes the given data to the given file and returns true if the data was successfully written.
   *
   * @param data The data to write.
   * @param file The file to write the data to.
   * @param options The options for the given data, file etc.
   */
  boolean encode(@NonNull T data, @NonNull File file, @NonNull Options options);
}
