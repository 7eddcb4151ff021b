/*
 * Binds the manual book layout, whose only looked-up child is actionDashboard, a LinearLayout
 * under a NestedScrollView root. inflate reads R.layout.layout_manual_book and calls bind. bind
 * returns a binding holding that view or throws NullPointerException naming its resource id.
 */
package com.rennovel.masjidremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennovel.masjidremote.R;

public final class LayoutManualBookBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout actionDashboard;

  private LayoutManualBookBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout actionDashboard) {
    this.rootView = rootView;
    this.actionDashboard = actionDashboard;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutManualBookBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutManualBookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false; the parent only provides layout parameters. A true attachToParent
    // adds the root explicitly, which needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_manual_book, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutManualBookBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.actionDashboard;
      LinearLayout actionDashboard = ViewBindings.findChildViewById(rootView, id);
      if (actionDashboard == null) {
        break missingId;
      }

      // Reached only when actionDashboard exists. A root element that is not a NestedScrollView
      // makes this cast throw ClassCastException.
      return new LayoutManualBookBinding((NestedScrollView) rootView, actionDashboard);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
