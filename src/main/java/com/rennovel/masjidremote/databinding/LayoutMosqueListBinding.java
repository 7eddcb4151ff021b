/*
 * Holds typed references to the root scroll view and nine child views of the layout_mosque_list
 * resource, so callers can reach them without repeated lookups. An instance comes either from
 * inflate, which builds the view tree from the resource and then hands it to bind, or from calling
 * bind directly on a tree the caller already has. bind resolves each child by its resource ID and
 * constructs the binding only after all of them are found, so every public field is non-null for
 * the life of the instance.
 */
package com.rennovel.masjidremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rennovel.masjidremote.R;

public final class LayoutMosqueListBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which narrows the ViewBinding return type to
   * NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout actionDashboard;

  @NonNull
  public final MaterialButton btnReset;

  @NonNull
  public final MaterialButton btnSearch;

  @NonNull
  public final TextInputEditText etSearch;

  @NonNull
  public final LinearLayout mosqueListContainer;

  @NonNull
  public final ProgressBar progressMosques;

  @NonNull
  public final TextInputLayout tilSearch;

  @NonNull
  public final TextView tvMosqueListMessage;

  @NonNull
  public final TextView tvMosqueListTitle;

  /**
   * Private, so bind is the only path that creates an instance, and it runs only after every
   * argument has been checked for null.
   */
  private LayoutMosqueListBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout actionDashboard, @NonNull MaterialButton btnReset,
      @NonNull MaterialButton btnSearch, @NonNull TextInputEditText etSearch,
      @NonNull LinearLayout mosqueListContainer, @NonNull ProgressBar progressMosques,
      @NonNull TextInputLayout tilSearch, @NonNull TextView tvMosqueListMessage,
      @NonNull TextView tvMosqueListTitle) {
    this.rootView = rootView;
    this.actionDashboard = actionDashboard;
    this.btnReset = btnReset;
    this.btnSearch = btnSearch;
    this.etSearch = etSearch;
    this.mosqueListContainer = mosqueListContainer;
    this.progressMosques = progressMosques;
    this.tilSearch = tilSearch;
    this.tvMosqueListMessage = tvMosqueListMessage;
    this.tvMosqueListTitle = tvMosqueListTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMosqueListBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attachment, so the inflated root gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMosqueListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout parameters from it, but attach is
    // always false here; attaching is done below only when requested. Passing attachToParent as
    // true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.layout_mosque_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attachment, so a missing child still throws even though the root has
    // already been added to the parent.
    return bind(root);
  }

  @NonNull
  public static LayoutMosqueListBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing one ends the lookup.
    int id;
    missingId: {
      // Each step stores the ID in id before the lookup, so after a break id names the view that
      // was not found; if btnSearch is absent, actionDashboard and btnReset resolve, id holds
      // R.id.btnSearch, and the later lookups are skipped.
      id = R.id.actionDashboard;
      LinearLayout actionDashboard = ViewBindings.findChildViewById(rootView, id);
      if (actionDashboard == null) {
        break missingId;
      }

      id = R.id.btnReset;
      MaterialButton btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      MaterialButton btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.etSearch;
      TextInputEditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.mosqueListContainer;
      LinearLayout mosqueListContainer = ViewBindings.findChildViewById(rootView, id);
      if (mosqueListContainer == null) {
        break missingId;
      }

      id = R.id.progressMosques;
      ProgressBar progressMosques = ViewBindings.findChildViewById(rootView, id);
      if (progressMosques == null) {
        break missingId;
      }

      id = R.id.tilSearch;
      TextInputLayout tilSearch = ViewBindings.findChildViewById(rootView, id);
      if (tilSearch == null) {
        break missingId;
      }

      id = R.id.tvMosqueListMessage;
      TextView tvMosqueListMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMosqueListMessage == null) {
        break missingId;
      }

      id = R.id.tvMosqueListTitle;
      TextView tvMosqueListTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMosqueListTitle == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeed; the cast throws ClassCastException if rootView
      // is not a NestedScrollView.
      return new LayoutMosqueListBinding((NestedScrollView) rootView, actionDashboard, btnReset,
          btnSearch, etSearch, mosqueListContainer, progressMosques, tilSearch, tvMosqueListMessage,
          tvMosqueListTitle);
    }
    // Turns the numeric ID into its full resource name of the form package:id/entry, so the
    // message names the missing view rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
