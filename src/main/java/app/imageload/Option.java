package app.imageload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

/**
 * An option identified by a string key, with an optional default value and a {@link KeyUpdater}
 * that adds the option's value to a {@link MessageDigest}.
 *
 * @param <T> The type of the option.
 */
public final class Option<T> {

  public final KeyUpdater<T> updater;
  public final String key;
  public final T value;

  /**
   * Filled lazily by getKeyBytes and volatile so other threads see the array once it is set; two
   * threads may both compute it, and the last write wins.
   */
  public volatile byte[] keyBytes;

  public Option(@NonNull String key, @Nullable T value, @NonNull KeyUpdater<T> updater) {
    this.key = Preconditions.checkNotEmpty(key);
    this.value = value;
    this.updater = Preconditions.checkNotNull(updater);
  }

  /**
   * Returns a new {@link Option} with the given key, default value and {@link KeyUpdater}.
   *
   * @param <T> The type of the object the option accepts.
   * @param key The key used to uniquely identify this option (see {@link #equals(Object)} and {@link
   *     #hashCode()}).
   * @param value The default value of the option.
   * @param updater Adds the option's value to a digest when {@link #updateDigest(Object,
   *     MessageDigest)} is called.
   */
  @NonNull
  public static <T> Option<T> create(
      @NonNull String key, @Nullable T value, @NonNull KeyUpdater<T> updater) {
    return new Option<>(key, value, updater);
  }

  /** Returns a new option keyed by the given parameter with a null default value. */
  @NonNull
  public static <T> Option<T> of(@NonNull String key) {
    return new Option<T>(key, null, emptyUpdater());
  }

  /**
   * Returns a new option keyed by the given parameter and with the given {@code
   * defaultValue}.
   */
  @NonNull
  public static <T> Option<T> of(@NonNull String key, @Nullable T value) {
    return new Option<T>(key, value, emptyUpdater());
  }

  /**
   * Returns the default value of the option, or {@code null} if none was set during its creation.
   */
  @Nullable
  public T getValue() {
    return value;
  }

  /**
   * Callers must pass a value of this option's type; the cast is unchecked, so a wrong type is
   * only caught where the updater uses it.
   */
  @SuppressWarnings("unchecked")
  public void updateDigest(@NonNull Object value, @NonNull MessageDigest messageDigest) {
    // Unchecked cast: the value is expected to be of this option's type.
    updater.update(getKeyBytes(), (T) value, messageDigest);
  }

  @NonNull
  public byte[] getKeyBytes() {
    if (keyBytes == null) {
      keyBytes = key.getBytes(Key.CHARSET);
    }
    return keyBytes;
  }

  @Override
  public String toString() {
    return "Option{" + "key='" + key + '\'' + '}';
  }

  /**
   * Equality and hashCode use only the key, so options with the same key but different defaults or
   * updaters are the same map key.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o instanceof Option) {
      Option<?> other = (Option<?>) o;
      return key.equals(other.key);
    }
    return false;
  }

  /**
   * The cast holds for any T because EMPTY_UPDATER never reads the value.
   */
  @NonNull
  @SuppressWarnings("unchecked")
  public static <T> KeyUpdater<T> emptyUpdater() {
    return (KeyUpdater<T>) EMPTY_UPDATER;
  }

  /**
   * Shared by every option made through of(); it leaves the digest untouched, so such options add
   * nothing to it.
   */
  public static final KeyUpdater<Object> EMPTY_UPDATER =
      new KeyUpdater<Object>() {
        @Override
        public void update(
            @NonNull byte[] keyBytes, @Nullable Object value, @NonNull MessageDigest messageDigest) {
          // Do nothing.
        }
      };

  @Override
  public int hashCode() {
    return key.hashCode();
  }

  /** Adds an option's value to a digest. */
  public interface KeyUpdater<T> {
    /**
     * Called from {@link Option#updateDigest(Object, MessageDigest)}.
     *
     * @param keyBytes The bytes of the key String for this option.
     * @param value The value to update the key with, or {@code null} if no value was provided.
     * @param messageDigest The digest to update.
     */
    void update(
        @NonNull byte[] keyBytes, @Nullable T value, @NonNull MessageDigest messageDigest);
  }
}
