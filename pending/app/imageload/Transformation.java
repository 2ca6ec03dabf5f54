package app.imageload;

import android.content.Context;

import androidx.annotation.NonNull;

import app.imageload.f_2;

import h8.v_2;

/**
 * Also implements f_2, the same interface that Options implements.
 */
public interface Transformation extends f_2 {

  v_2 transform(
      @NonNull Context context,
      @NonNull v_2 resourceToTransform,
      int outWidth,
      int outHeight);
}
