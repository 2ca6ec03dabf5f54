/*
 * Holds option-to-value pairs for one load and serves as a Glide cache key. Equality and hash come
 * from the backing map, and the disk cache digest is fed by each option's updater in map order.
 * Lookups fall back to the option's own default when nothing was put for it.
 */
package app.imageload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.collection.SimpleArrayMap;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.CachedHashCodeArrayMap;

import java.security.MessageDigest;

public final class Options implements Key {

  public final SimpleArrayMap<Option<?>, Object> values = new CachedHashCodeArrayMap<>();

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    for (int i = 0; i < values.size(); i++) {
      Option<?> option = values.keyAt(i);
      Object value = values.valueAt(i);
      updateOption(option, value, messageDigest);
    }
  }

  public Object get(@NonNull Option<?> option) {
    // containsKey is tested instead of checking get for null, so the default is used only for
    // options that were never put.
    return values.containsKey(option) ? values.get(option) : option.getValue();
  }

  public void putAll(@NonNull Options options) {
    values.putAll(options.values);
  }

  /**
   * Returns this so remove and put calls can be chained.
   */
  public Options remove(@NonNull Option<?> option) {
    values.remove(option);
    return this;
  }

  public Options put(@NonNull Option<?> key, @NonNull Object value) {
    values.put(key, value);
    return this;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o instanceof Options) {
      Options other = (Options) o;
      return values.equals(other.values);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public String toString() {
    return "Options{values=" + values + "}";
  }

  /**
   * Binds the wildcard Option<?> to a named T so updateDigest can be called on it; the value goes
   * through unchecked.
   */
  public static <T> void updateOption(
      @NonNull Option<T> option, Object value, @NonNull MessageDigest digest) {
    option.updateDigest(value, digest);
  }
}
