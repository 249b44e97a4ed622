package app.circularreveal.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Both getters prefer a resolved resource reference and fall back to the TypedArray's own value.
 * That covers a missing attribute, a literal value, or a reference the loader could not resolve.
 * With no value at the index the fallback yields null.
 */
public class ThemeTypedArrayUtils {

  /**
   * Returns the ColorStateList at the given index, resolving a resource reference if present and
   * falling back to the TypedArray's own value if not.
   */
  public static ColorStateList getColorStateList(
    Context context,
    TypedArray a,
    int index) {
    ColorStateList value = null;

    if (a.hasValue(index)) {
      // A resource id of 0 means the attribute holds a literal value rather than a reference.
      final int resourceId = a.getResourceId(index, 0);
      if (resourceId != 0) {
        value = AppCompatResources.getColorStateList(context, resourceId);
        if (value != null) {
          return value;
        }
      }
    }

    return a.getColorStateList(index);
  }

  /**
   * Returns the Drawable at the given index, resolving a resource reference if present and
   * falling back to the TypedArray's own value if not.
   *
   * @param context       Current context to use to fetch resources with.
   * @param a             The TypedArray to read from.
   * @param index         The index to fetch from the TypedArray.
   */
  public static Drawable getDrawable(
    Context context,
    TypedArray a,
    int index) {
    Drawable value = null;

    if (a.hasValue(index)) {
      // A resource id of 0 means the attribute holds a literal value rather than a reference.
      final int resourceId = a.getResourceId(index, 0);
      if (resourceId != 0) {
        value = AppCompatResources.getDrawable(context, resourceId);
        if (value != null) {
          return value;
        }
      }
    }

    return a.getDrawable(index);
  }
}
