/*
 * Binds layout_running_text to typed view fields by the same route. `inflate` creates the tree and
 * calls `bind`, which resolves 13 child views by id and returns a binding whose root is a
 * NestedScrollView. The fields are two LinearLayouts, three MaterialButtons, a ProgressBar, a
 * RadioGroup with three RadioButtons, and three TextViews. A missing id stops `bind` with an
 * exception that names that id.
 */
package com.rennovel.masjidremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.rennovel.masjidremote.R;

/**
 * The private constructor means instances exist only after every lookup in `bind` has succeeded.
 */
public final class LayoutRunningTextBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout actionDashboard;

  @NonNull
  public final MaterialButton btnHapus;

  @NonNull
  public final MaterialButton btnRefresh;

  @NonNull
  public final MaterialButton btnTambah;

  @NonNull
  public final LinearLayout containerRunningText;

  @NonNull
  public final ProgressBar progressLoading;

  @NonNull
  public final RadioButton rbCepat;

  @NonNull
  public final RadioButton rbLambat;

  @NonNull
  public final RadioButton rbNormal;

  /**
   * The group and its buttons are exposed as separate fields. The binding sets no checked state,
   * so the initial selection is whatever the inflated layout gives.
   */
  @NonNull
  public final RadioGroup rgSpeed;

  @NonNull
  public final TextView tvEmptyState;

  @NonNull
  public final TextView tvRunningTextCount;

  @NonNull
  public final TextView tvWarning;

  /**
   * The parameter order must match the constructor call in `bind`. Several parameters share a
   * type, so a swap would compile but bind the wrong views.
   */
  private LayoutRunningTextBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout actionDashboard, @NonNull MaterialButton btnHapus,
      @NonNull MaterialButton btnRefresh, @NonNull MaterialButton btnTambah,
      @NonNull LinearLayout containerRunningText, @NonNull ProgressBar progressLoading,
      @NonNull RadioButton rbCepat, @NonNull RadioButton rbLambat, @NonNull RadioButton rbNormal,
      @NonNull RadioGroup rgSpeed, @NonNull TextView tvEmptyState,
      @NonNull TextView tvRunningTextCount, @NonNull TextView tvWarning) {
    this.rootView = rootView;
    this.actionDashboard = actionDashboard;
    this.btnHapus = btnHapus;
    this.btnRefresh = btnRefresh;
    this.btnTambah = btnTambah;
    this.containerRunningText = containerRunningText;
    this.progressLoading = progressLoading;
    this.rbCepat = rbCepat;
    this.rbLambat = rbLambat;
    this.rbNormal = rbNormal;
    this.rgSpeed = rgSpeed;
    this.tvEmptyState = tvEmptyState;
    this.tvRunningTextCount = tvRunningTextCount;
    this.tvWarning = tvWarning;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRunningTextBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither attached nor given parent layout params; the caller
    // places `getRoot()` into a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutRunningTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation uses `parent` only for layout params; attaching, if requested, happens just after.
    View root = inflater.inflate(R.layout.layout_running_text, parent, false);
    // If `attachToParent` is true while `parent` is null, `addView` throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any tree from this layout. The root must be a NestedScrollView, or the final cast
   * throws ClassCastException.
   */
  @NonNull
  public static LayoutRunningTextBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's id.
    int id;
    missingId: {
      // The order of checks decides which id is reported. For example, with both rbCepat and
      // rgSpeed missing, the message names rbCepat, because the check stops at the first failure.
      id = R.id.actionDashboard;
      // `findChildViewById` searches only the root's descendants and returns null for a
      // non-ViewGroup root.
      LinearLayout actionDashboard = ViewBindings.findChildViewById(rootView, id);
      if (actionDashboard == null) {
        break missingId;
      }

      id = R.id.btnHapus;
      MaterialButton btnHapus = ViewBindings.findChildViewById(rootView, id);
      if (btnHapus == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      MaterialButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btnTambah;
      MaterialButton btnTambah = ViewBindings.findChildViewById(rootView, id);
      if (btnTambah == null) {
        break missingId;
      }

      id = R.id.containerRunningText;
      LinearLayout containerRunningText = ViewBindings.findChildViewById(rootView, id);
      if (containerRunningText == null) {
        break missingId;
      }

      id = R.id.progressLoading;
      ProgressBar progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.rbCepat;
      RadioButton rbCepat = ViewBindings.findChildViewById(rootView, id);
      if (rbCepat == null) {
        break missingId;
      }

      id = R.id.rbLambat;
      RadioButton rbLambat = ViewBindings.findChildViewById(rootView, id);
      if (rbLambat == null) {
        break missingId;
      }

      id = R.id.rbNormal;
      RadioButton rbNormal = ViewBindings.findChildViewById(rootView, id);
      if (rbNormal == null) {
        break missingId;
      }

      id = R.id.rgSpeed;
      RadioGroup rgSpeed = ViewBindings.findChildViewById(rootView, id);
      if (rgSpeed == null) {
        break missingId;
      }

      id = R.id.tvEmptyState;
      TextView tvEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyState == null) {
        break missingId;
      }

      id = R.id.tvRunningTextCount;
      TextView tvRunningTextCount = ViewBindings.findChildViewById(rootView, id);
      if (tvRunningTextCount == null) {
        break missingId;
      }

      id = R.id.tvWarning;
      TextView tvWarning = ViewBindings.findChildViewById(rootView, id);
      if (tvWarning == null) {
        break missingId;
      }

      // Runs only after all 13 lookups found a view.
      return new LayoutRunningTextBinding((NestedScrollView) rootView, actionDashboard, btnHapus,
          btnRefresh, btnTambah, containerRunningText, progressLoading, rbCepat, rbLambat,
          rbNormal, rgSpeed, tvEmptyState, tvRunningTextCount, tvWarning);
    }
    // Converts the numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
