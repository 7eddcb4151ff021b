/*
 * Binds layout_set_lokasi, whose only exposed view is the root FrameLayout itself. `bind` performs
 * no child lookup and stores the same view as both `rootView` and `smContainer`.
 */
package com.rennovel.masjidremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.rennovel.masjidremote.R;

public final class LayoutSetLokasiBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout smContainer;

  private LayoutSetLokasiBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout smContainer) {
    this.rootView = rootView;
    this.smContainer = smContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSetLokasiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSetLokasiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // No child ids are checked afterwards, so any FrameLayout-rooted inflation of this layout
    // binds successfully.
    View root = inflater.inflate(R.layout.layout_set_lokasi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSetLokasiBinding bind(@NonNull View rootView) {
    // An explicit check is needed because no lookup runs that would fail first. A null `rootView`
    // yields a NullPointerException with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Both casts require the root to be a FrameLayout, otherwise ClassCastException. `smContainer`
    // and `getRoot()` then return the same object.
    return new LayoutSetLokasiBinding((FrameLayout) rootView, (FrameLayout) rootView);
  }
}
