/*
 * Holds typed references to seven views inside the layout_user_account hierarchy, rooted in a
 * NestedScrollView. Both inflate overloads end in bind, which looks up each ID and calls the
 * private constructor only once all are found, so every field of a returned instance points to a
 * real view. A view hierarchy must exist before bind is called, either from inflate or from the
 * caller; the binding keeps no state beyond these final references.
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

import com.rennovel.masjidremote.R;

public final class LayoutUserAccountBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout actionAddUser;

  @NonNull
  public final LinearLayout actionDashboard;

  @NonNull
  public final ProgressBar progressUsers;

  @NonNull
  public final TextView tvActorRole;

  @NonNull
  public final TextView tvEmptyUsers;

  @NonNull
  public final TextView tvUserAccountTitle;

  @NonNull
  public final LinearLayout userListContainer;

  /**
   * Private so that instances only come from bind, after every lookup returned a non-null view.
   */
  private LayoutUserAccountBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout actionAddUser, @NonNull LinearLayout actionDashboard,
      @NonNull ProgressBar progressUsers, @NonNull TextView tvActorRole,
      @NonNull TextView tvEmptyUsers, @NonNull TextView tvUserAccountTitle,
      @NonNull LinearLayout userListContainer) {
    this.rootView = rootView;
    this.actionAddUser = actionAddUser;
    this.actionDashboard = actionDashboard;
    this.progressUsers = progressUsers;
    this.tvActorRole = tvActorRole;
    this.tvEmptyUsers = tvEmptyUsers;
    this.tvUserAccountTitle = tvUserAccountTitle;
    this.userListContainer = userListContainer;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutUserAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutUserAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching even when attachToParent is true; parent only supplies layout
    // params. Attaching happens through addView next, which needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_user_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutUserAccountBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its ID.
    int id;
    // id is updated before each lookup, so breaking out of this block leaves it holding the view
    // that was not found; the checks stop at the first absence.
    missingId: {
      id = R.id.actionAddUser;
      LinearLayout actionAddUser = ViewBindings.findChildViewById(rootView, id);
      if (actionAddUser == null) {
        break missingId;
      }

      id = R.id.actionDashboard;
      LinearLayout actionDashboard = ViewBindings.findChildViewById(rootView, id);
      if (actionDashboard == null) {
        break missingId;
      }

      id = R.id.progressUsers;
      ProgressBar progressUsers = ViewBindings.findChildViewById(rootView, id);
      if (progressUsers == null) {
        break missingId;
      }

      id = R.id.tvActorRole;
      TextView tvActorRole = ViewBindings.findChildViewById(rootView, id);
      if (tvActorRole == null) {
        break missingId;
      }

      id = R.id.tvEmptyUsers;
      TextView tvEmptyUsers = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyUsers == null) {
        break missingId;
      }

      id = R.id.tvUserAccountTitle;
      TextView tvUserAccountTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvUserAccountTitle == null) {
        break missingId;
      }

      id = R.id.userListContainer;
      LinearLayout userListContainer = ViewBindings.findChildViewById(rootView, id);
      if (userListContainer == null) {
        break missingId;
      }

      // The cast requires the layout root to be a NestedScrollView, or a ClassCastException is
      // thrown even though all seven IDs were found.
      return new LayoutUserAccountBinding((NestedScrollView) rootView, actionAddUser,
          actionDashboard, progressUsers, tvActorRole, tvEmptyUsers, tvUserAccountTitle,
          userListContainer);
    }
    // Example: with progressUsers and userListContainer both absent, the error names
    // progressUsers, because its lookup comes first and ends the search.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
