/*
 * Holds typed references to twenty views inside the layout_tv_player hierarchy, whose root is a
 * NestedScrollView. Callers either inflate the layout through one of the two inflate overloads or
 * pass an already inflated view to bind, and both paths end in bind. bind looks every view up by
 * ID and calls the private constructor only after all lookups succeeded, so each public field of a
 * returned instance refers to a real view. The references are final and never change afterwards. A
 * hierarchy missing any one of the IDs yields an exception instead of a partially filled binding.
 */
package com.rennovel.masjidremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rennovel.masjidremote.R;

public final class LayoutTvPlayerBinding implements ViewBinding {
  /**
   * Kept private and typed as NestedScrollView; getRoot is the only way to reach it, and bind
   * casts the passed view to this type before storing it.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout actionDashboard;

  @NonNull
  public final MaterialButton btnCariTv;

  @NonNull
  public final MaterialButton btnHapusPairing;

  @NonNull
  public final MaterialButton btnPairing;

  @NonNull
  public final MaterialCardView cardTemplatePosition1;

  @NonNull
  public final MaterialCardView cardTemplatePosition2;

  @NonNull
  public final MaterialCardView cardTvConnection;

  @NonNull
  public final LinearLayout containerPaired;

  @NonNull
  public final LinearLayout containerPairing;

  @NonNull
  public final TextInputEditText etPairingCode;

  @NonNull
  public final RadioButton radioPosition1;

  @NonNull
  public final RadioButton radioPosition2;

  @NonNull
  public final TextInputLayout tilPairingCode;

  @NonNull
  public final TextView tvConnectionBadge;

  @NonNull
  public final TextView tvLocalStatus;

  @NonNull
  public final TextView tvLocalStatusDot;

  @NonNull
  public final TextView tvPairingInfo;

  @NonNull
  public final TextView tvPairingStatus;

  @NonNull
  public final TextView tvPairingTitle;

  @NonNull
  public final TextView tvTvPlayerTitle;

  /**
   * Private so that bind is the only producer; it receives views already checked against null, so
   * it only stores them.
   */
  private LayoutTvPlayerBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout actionDashboard, @NonNull MaterialButton btnCariTv,
      @NonNull MaterialButton btnHapusPairing, @NonNull MaterialButton btnPairing,
      @NonNull MaterialCardView cardTemplatePosition1,
      @NonNull MaterialCardView cardTemplatePosition2,
      @NonNull MaterialCardView cardTvConnection, @NonNull LinearLayout containerPaired,
      @NonNull LinearLayout containerPairing, @NonNull TextInputEditText etPairingCode,
      @NonNull RadioButton radioPosition1, @NonNull RadioButton radioPosition2,
      @NonNull TextInputLayout tilPairingCode, @NonNull TextView tvConnectionBadge,
      @NonNull TextView tvLocalStatus, @NonNull TextView tvLocalStatusDot,
      @NonNull TextView tvPairingInfo, @NonNull TextView tvPairingStatus,
      @NonNull TextView tvPairingTitle, @NonNull TextView tvTvPlayerTitle) {
    this.rootView = rootView;
    this.actionDashboard = actionDashboard;
    this.btnCariTv = btnCariTv;
    this.btnHapusPairing = btnHapusPairing;
    this.btnPairing = btnPairing;
    this.cardTemplatePosition1 = cardTemplatePosition1;
    this.cardTemplatePosition2 = cardTemplatePosition2;
    this.cardTvConnection = cardTvConnection;
    this.containerPaired = containerPaired;
    this.containerPairing = containerPairing;
    this.etPairingCode = etPairingCode;
    this.radioPosition1 = radioPosition1;
    this.radioPosition2 = radioPosition2;
    this.tilPairingCode = tilPairingCode;
    this.tvConnectionBadge = tvConnectionBadge;
    this.tvLocalStatus = tvLocalStatus;
    this.tvLocalStatusDot = tvLocalStatusDot;
    this.tvPairingInfo = tvPairingInfo;
    this.tvPairingStatus = tvPairingStatus;
    this.tvPairingTitle = tvPairingTitle;
    this.tvTvPlayerTitle = tvTvPlayerTitle;
  }

  /**
   * Returns the same view that was passed to bind, which is the top of the inflated layout and the
   * view a caller adds to the screen.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTvPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the inflated root gets no layout params from a container, and the
    // caller must add it to a view tree itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTvPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here because the third argument is always false; the parent is
    // only used so LayoutInflater can build layout params for the root. Attaching, when asked for,
    // is done separately below with addView after inflation has finished.
    View root = inflater.inflate(R.layout.layout_tv_player, parent, false);
    // With attachToParent true, parent must be non-null, otherwise parent.addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs whether or not the view was attached, so the lookups see the same hierarchy in
    // both cases.
    return bind(root);
  }

  @NonNull
  public static LayoutTvPlayerBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its ID.
    int id;
    // The labeled block lets any failed lookup jump past the constructor call straight to the
    // error code below. id is reassigned before every lookup, so after a break it still holds the
    // ID that failed.
    missingId: {
      id = R.id.actionDashboard;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself, and returns null when nothing matches.
      LinearLayout actionDashboard = ViewBindings.findChildViewById(rootView, id);
      if (actionDashboard == null) {
        break missingId;
      }

      id = R.id.btnCariTv;
      MaterialButton btnCariTv = ViewBindings.findChildViewById(rootView, id);
      if (btnCariTv == null) {
        break missingId;
      }

      id = R.id.btnHapusPairing;
      MaterialButton btnHapusPairing = ViewBindings.findChildViewById(rootView, id);
      if (btnHapusPairing == null) {
        break missingId;
      }

      id = R.id.btnPairing;
      MaterialButton btnPairing = ViewBindings.findChildViewById(rootView, id);
      if (btnPairing == null) {
        break missingId;
      }

      id = R.id.cardTemplatePosition1;
      MaterialCardView cardTemplatePosition1 = ViewBindings.findChildViewById(rootView, id);
      if (cardTemplatePosition1 == null) {
        break missingId;
      }

      id = R.id.cardTemplatePosition2;
      MaterialCardView cardTemplatePosition2 = ViewBindings.findChildViewById(rootView, id);
      if (cardTemplatePosition2 == null) {
        break missingId;
      }

      id = R.id.cardTvConnection;
      MaterialCardView cardTvConnection = ViewBindings.findChildViewById(rootView, id);
      if (cardTvConnection == null) {
        break missingId;
      }

      id = R.id.containerPaired;
      LinearLayout containerPaired = ViewBindings.findChildViewById(rootView, id);
      if (containerPaired == null) {
        break missingId;
      }

      id = R.id.containerPairing;
      LinearLayout containerPairing = ViewBindings.findChildViewById(rootView, id);
      if (containerPairing == null) {
        break missingId;
      }

      id = R.id.etPairingCode;
      TextInputEditText etPairingCode = ViewBindings.findChildViewById(rootView, id);
      if (etPairingCode == null) {
        break missingId;
      }

      id = R.id.radioPosition1;
      RadioButton radioPosition1 = ViewBindings.findChildViewById(rootView, id);
      if (radioPosition1 == null) {
        break missingId;
      }

      id = R.id.radioPosition2;
      RadioButton radioPosition2 = ViewBindings.findChildViewById(rootView, id);
      if (radioPosition2 == null) {
        break missingId;
      }

      id = R.id.tilPairingCode;
      TextInputLayout tilPairingCode = ViewBindings.findChildViewById(rootView, id);
      if (tilPairingCode == null) {
        break missingId;
      }

      id = R.id.tvConnectionBadge;
      TextView tvConnectionBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectionBadge == null) {
        break missingId;
      }

      id = R.id.tvLocalStatus;
      TextView tvLocalStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvLocalStatus == null) {
        break missingId;
      }

      id = R.id.tvLocalStatusDot;
      TextView tvLocalStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (tvLocalStatusDot == null) {
        break missingId;
      }

      id = R.id.tvPairingInfo;
      TextView tvPairingInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvPairingInfo == null) {
        break missingId;
      }

      id = R.id.tvPairingStatus;
      TextView tvPairingStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPairingStatus == null) {
        break missingId;
      }

      id = R.id.tvPairingTitle;
      TextView tvPairingTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPairingTitle == null) {
        break missingId;
      }

      id = R.id.tvTvPlayerTitle;
      TextView tvTvPlayerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTvPlayerTitle == null) {
        break missingId;
      }

      // The cast assumes the layout root is a NestedScrollView; any other root type throws
      // ClassCastException here even when every child ID was found.
      return new LayoutTvPlayerBinding((NestedScrollView) rootView, actionDashboard, btnCariTv,
          btnHapusPairing, btnPairing, cardTemplatePosition1, cardTemplatePosition2,
          cardTvConnection, containerPaired, containerPairing, etPairingCode, radioPosition1,
          radioPosition2, tilPairingCode, tvConnectionBadge, tvLocalStatus, tvLocalStatusDot,
          tvPairingInfo, tvPairingStatus, tvPairingTitle, tvTvPlayerTitle);
    }
    // getResourceName turns the numeric ID into its full resource name, in the form
    // package:type/entry, so the message names the missing view. Example: if both btnPairing and
    // tvPairingTitle are absent, the lookups stop at btnPairing because it comes first, so only
    // that name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
