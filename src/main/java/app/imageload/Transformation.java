package app.imageload;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;

/**
 * Also implements Key, the same interface that Options implements.
 */
public interface Transformation extends Key {

  Resource transform(
      @NonNull Context context,
      @NonNull Resource resourceToTransform,
      int outWidth,
      int outHeight);
}
