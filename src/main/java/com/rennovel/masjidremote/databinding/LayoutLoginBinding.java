/*
 * Binds the login layout's four looked-up children under a NestedScrollView root: a
 * MaterialButton, two TextViews and an ImageView. inflate reads R.layout.layout_login and passes
 * the root to bind. bind checks each id in turn and either returns a complete binding or throws
 * naming the first id that was not found.
 */
package com.rennovel.masjidremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.rennovel.masjidremote.R;

public final class LayoutLoginBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnLoginGoogle;

  /**
   * Typed TextView; if the layout declared a different element class under this id, the assignment
   * in bind would throw ClassCastException.
   */
  @NonNull
  public final TextView btnRegisterBaru;

  @NonNull
  public final ImageView ivLogoLogin;

  @NonNull
  public final TextView tvError;

  private LayoutLoginBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnLoginGoogle, @NonNull TextView btnRegisterBaru,
      @NonNull ImageView ivLogoLogin, @NonNull TextView tvError) {
    this.rootView = rootView;
    this.btnLoginGoogle = btnLoginGoogle;
    this.btnRegisterBaru = btnRegisterBaru;
    this.ivLogoLogin = ivLogoLogin;
    this.tvError = tvError;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the layout's own root is returned for binding. Attaching
    // happens only when asked, and then parent must be non-null.
    View root = inflater.inflate(R.layout.layout_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.btnLoginGoogle;
      MaterialButton btnLoginGoogle = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginGoogle == null) {
        break missingId;
      }

      id = R.id.btnRegisterBaru;
      TextView btnRegisterBaru = ViewBindings.findChildViewById(rootView, id);
      if (btnRegisterBaru == null) {
        break missingId;
      }

      id = R.id.ivLogoLogin;
      ImageView ivLogoLogin = ViewBindings.findChildViewById(rootView, id);
      if (ivLogoLogin == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      // Reached only after all four lookups succeed. The root must be a NestedScrollView for this
      // cast to pass.
      return new LayoutLoginBinding((NestedScrollView) rootView, btnLoginGoogle, btnRegisterBaru,
          ivLogoLogin, tvError);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reports the first missing id in lookup order. For example, with btnRegisterBaru and tvError
    // both absent, it names btnRegisterBaru.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
