package app.imageload;

import androidx.annotation.NonNull;

import java.io.File;

/** Writes data for an object to a file. */
public interface FileEncoder {
  /**
   * Writes the given data to the given file and returns true if the data was successfully written.
   *
   * @param data The data to write.
   * @param file The file to write the data to.
   * @param options The options for the given data, file etc.
   */
  boolean encode(@NonNull Object data, @NonNull File file, @NonNull Options options);
}
