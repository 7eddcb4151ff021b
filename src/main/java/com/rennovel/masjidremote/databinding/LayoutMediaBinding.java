/*
 * Gives typed access to the media layout's views under a NestedScrollView root. These are three
 * Buttons, a LinearLayout container, a ProgressBar, five TextViews and actionDashboard. inflate
 * reads R.layout.layout_media and passes the tree to bind. bind looks up all eleven children in
 * declaration order and constructs the binding only when none is missing. Otherwise it throws
 * NullPointerException with the first missing id's resource name.
 */
package com.rennovel.masjidremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennovel.masjidremote.R;

public final class LayoutMediaBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout actionDashboard;

  @NonNull
  public final Button btnHapus;

  @NonNull
  public final Button btnRefresh;

  @NonNull
  public final Button btnTambah;

  /**
   * The binding holds only the container itself; any children added to it at run time are not
   * fields here and must be reached through this view.
   */
  @NonNull
  public final LinearLayout containerMedia;

  @NonNull
  public final ProgressBar progressLoading;

  @NonNull
  public final TextView tvEmptyState;

  @NonNull
  public final TextView tvMediaCount;

  @NonNull
  public final TextView tvMediaInfo;

  @NonNull
  public final TextView tvMediaTitle;

  @NonNull
  public final TextView tvWarning;

  /**
   * Private, so every binding comes from bind with all eleven views already found.
   */
  private LayoutMediaBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout actionDashboard, @NonNull Button btnHapus, @NonNull Button btnRefresh,
      @NonNull Button btnTambah, @NonNull LinearLayout containerMedia,
      @NonNull ProgressBar progressLoading, @NonNull TextView tvEmptyState,
      @NonNull TextView tvMediaCount, @NonNull TextView tvMediaInfo, @NonNull TextView tvMediaTitle,
      @NonNull TextView tvWarning) {
    this.rootView = rootView;
    this.actionDashboard = actionDashboard;
    this.btnHapus = btnHapus;
    this.btnRefresh = btnRefresh;
    this.btnTambah = btnTambah;
    this.containerMedia = containerMedia;
    this.progressLoading = progressLoading;
    this.tvEmptyState = tvEmptyState;
    this.tvMediaCount = tvMediaCount;
    this.tvMediaInfo = tvMediaInfo;
    this.tvMediaTitle = tvMediaTitle;
    this.tvWarning = tvWarning;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMediaBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so no container layout parameters are applied and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters, because attachToRoot is false. A true
    // attachToParent adds the root by hand, so parent must then be non-null.
    View root = inflater.inflate(R.layout.layout_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMediaBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Lookups run in field order, so the reported id is the earliest missing one. For example, if
    // progressLoading and tvWarning are both absent, progressLoading is named.
    missingId: {
      id = R.id.actionDashboard;
      LinearLayout actionDashboard = ViewBindings.findChildViewById(rootView, id);
      if (actionDashboard == null) {
        break missingId;
      }

      id = R.id.btnHapus;
      Button btnHapus = ViewBindings.findChildViewById(rootView, id);
      if (btnHapus == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      Button btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btnTambah;
      Button btnTambah = ViewBindings.findChildViewById(rootView, id);
      if (btnTambah == null) {
        break missingId;
      }

      id = R.id.containerMedia;
      LinearLayout containerMedia = ViewBindings.findChildViewById(rootView, id);
      if (containerMedia == null) {
        break missingId;
      }

      id = R.id.progressLoading;
      ProgressBar progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.tvEmptyState;
      TextView tvEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyState == null) {
        break missingId;
      }

      id = R.id.tvMediaCount;
      TextView tvMediaCount = ViewBindings.findChildViewById(rootView, id);
      if (tvMediaCount == null) {
        break missingId;
      }

      id = R.id.tvMediaInfo;
      TextView tvMediaInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvMediaInfo == null) {
        break missingId;
      }

      id = R.id.tvMediaTitle;
      TextView tvMediaTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMediaTitle == null) {
        break missingId;
      }

      id = R.id.tvWarning;
      TextView tvWarning = ViewBindings.findChildViewById(rootView, id);
      if (tvWarning == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded. The cast throws ClassCastException if the
      // layout root is not a NestedScrollView.
      return new LayoutMediaBinding((NestedScrollView) rootView, actionDashboard, btnHapus,
          btnRefresh, btnTambah, containerMedia, progressLoading, tvEmptyState, tvMediaCount,
          tvMediaInfo, tvMediaTitle, tvWarning);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here ensures no binding exists with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
