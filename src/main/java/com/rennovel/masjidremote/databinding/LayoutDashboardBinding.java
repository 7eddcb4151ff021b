/*
 * Holds typed references to the views of the dashboard layout, so callers reach them as fields
 * instead of looking them up by id. Either inflate overload reads R.layout.layout_dashboard and
 * passes the resulting tree to bind. bind finds nineteen child views by id and hands them, with
 * the root cast to NestedScrollView, to the private constructor. A binding is built only after
 * every lookup has succeeded, so each public field is non-null for the life of the object. If any
 * view is missing, bind throws rather than returning a partial binding.
 */
package com.rennovel.masjidremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.rennovel.masjidremote.R;

/**
 * Implements ViewBinding so that code working with any binding can get the root view through
 * getRoot.
 */
public final class LayoutDashboardBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; it is typed NestedScrollView because bind casts
   * the inflated root to that class.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * This field, menuDonation and menuManualBook are LinearLayout, while the other menu entries are
   * MaterialCardView. Each field type must match the class of its view in the layout, or the
   * assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final LinearLayout actionLogout;

  @NonNull
  public final MaterialCardView cardMosqueLogo;

  @NonNull
  public final ImageView ivMosqueLogo;

  @NonNull
  public final LinearLayout menuDonation;

  @NonNull
  public final MaterialCardView menuLiveStreaming;

  @NonNull
  public final LinearLayout menuManualBook;

  @NonNull
  public final MaterialCardView menuMedia;

  @NonNull
  public final MaterialCardView menuMosqueList;

  @NonNull
  public final MaterialCardView menuMosqueProfile;

  @NonNull
  public final MaterialCardView menuPrayerSchedule;

  @NonNull
  public final MaterialCardView menuRunningText;

  @NonNull
  public final MaterialCardView menuTvPlayer;

  @NonNull
  public final MaterialCardView menuUserAccount;

  @NonNull
  public final TextView tvDashboardTitle;

  @NonNull
  public final TextView tvMosqueLocation;

  @NonNull
  public final TextView tvMosqueLogoFallback;

  @NonNull
  public final TextView tvMosqueName;

  @NonNull
  public final TextView tvUserName;

  @NonNull
  public final TextView tvUserRole;

  /**
   * Private, so a binding can only come from inflate or bind, which pass in views already checked
   * for null.
   */
  private LayoutDashboardBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout actionLogout, @NonNull MaterialCardView cardMosqueLogo,
      @NonNull ImageView ivMosqueLogo, @NonNull LinearLayout menuDonation,
      @NonNull MaterialCardView menuLiveStreaming, @NonNull LinearLayout menuManualBook,
      @NonNull MaterialCardView menuMedia, @NonNull MaterialCardView menuMosqueList,
      @NonNull MaterialCardView menuMosqueProfile, @NonNull MaterialCardView menuPrayerSchedule,
      @NonNull MaterialCardView menuRunningText, @NonNull MaterialCardView menuTvPlayer,
      @NonNull MaterialCardView menuUserAccount, @NonNull TextView tvDashboardTitle,
      @NonNull TextView tvMosqueLocation, @NonNull TextView tvMosqueLogoFallback,
      @NonNull TextView tvMosqueName, @NonNull TextView tvUserName, @NonNull TextView tvUserRole) {
    this.rootView = rootView;
    this.actionLogout = actionLogout;
    this.cardMosqueLogo = cardMosqueLogo;
    this.ivMosqueLogo = ivMosqueLogo;
    this.menuDonation = menuDonation;
    this.menuLiveStreaming = menuLiveStreaming;
    this.menuManualBook = menuManualBook;
    this.menuMedia = menuMedia;
    this.menuMosqueList = menuMosqueList;
    this.menuMosqueProfile = menuMosqueProfile;
    this.menuPrayerSchedule = menuPrayerSchedule;
    this.menuRunningText = menuRunningText;
    this.menuTvPlayer = menuTvPlayer;
    this.menuUserAccount = menuUserAccount;
    this.tvDashboardTitle = tvDashboardTitle;
    this.tvMosqueLocation = tvMosqueLocation;
    this.tvMosqueLogoFallback = tvMosqueLogoFallback;
    this.tvMosqueName = tvMosqueName;
    this.tvUserName = tvUserName;
    this.tvUserRole = tvUserRole;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is not attached; the
    // caller must add it to a window or container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to LayoutInflater only so it can build layout parameters for the root.
    // attachToRoot is always false here, so the call returns the layout's own root, and that root
    // is what gets bound.
    View root = inflater.inflate(R.layout.layout_dashboard, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already inflated tree, not only one from inflate. The lookups run in field order,
   * so when several views are missing the message names the earliest one. For example, with both
   * tvUserName and tvUserRole absent, it reports tvUserName.
   */
  @NonNull
  public static LayoutDashboardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // id is reassigned before each lookup, so after a break it still holds the id that failed.
      id = R.id.actionLogout;
      // findChildViewById searches the children of rootView, not rootView itself.
      LinearLayout actionLogout = ViewBindings.findChildViewById(rootView, id);
      if (actionLogout == null) {
        break missingId;
      }

      id = R.id.cardMosqueLogo;
      MaterialCardView cardMosqueLogo = ViewBindings.findChildViewById(rootView, id);
      if (cardMosqueLogo == null) {
        break missingId;
      }

      id = R.id.ivMosqueLogo;
      ImageView ivMosqueLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivMosqueLogo == null) {
        break missingId;
      }

      id = R.id.menuDonation;
      LinearLayout menuDonation = ViewBindings.findChildViewById(rootView, id);
      if (menuDonation == null) {
        break missingId;
      }

      id = R.id.menuLiveStreaming;
      MaterialCardView menuLiveStreaming = ViewBindings.findChildViewById(rootView, id);
      if (menuLiveStreaming == null) {
        break missingId;
      }

      id = R.id.menuManualBook;
      LinearLayout menuManualBook = ViewBindings.findChildViewById(rootView, id);
      if (menuManualBook == null) {
        break missingId;
      }

      id = R.id.menuMedia;
      MaterialCardView menuMedia = ViewBindings.findChildViewById(rootView, id);
      if (menuMedia == null) {
        break missingId;
      }

      id = R.id.menuMosqueList;
      MaterialCardView menuMosqueList = ViewBindings.findChildViewById(rootView, id);
      if (menuMosqueList == null) {
        break missingId;
      }

      id = R.id.menuMosqueProfile;
      MaterialCardView menuMosqueProfile = ViewBindings.findChildViewById(rootView, id);
      if (menuMosqueProfile == null) {
        break missingId;
      }

      id = R.id.menuPrayerSchedule;
      MaterialCardView menuPrayerSchedule = ViewBindings.findChildViewById(rootView, id);
      if (menuPrayerSchedule == null) {
        break missingId;
      }

      id = R.id.menuRunningText;
      MaterialCardView menuRunningText = ViewBindings.findChildViewById(rootView, id);
      if (menuRunningText == null) {
        break missingId;
      }

      id = R.id.menuTvPlayer;
      MaterialCardView menuTvPlayer = ViewBindings.findChildViewById(rootView, id);
      if (menuTvPlayer == null) {
        break missingId;
      }

      id = R.id.menuUserAccount;
      MaterialCardView menuUserAccount = ViewBindings.findChildViewById(rootView, id);
      if (menuUserAccount == null) {
        break missingId;
      }

      id = R.id.tvDashboardTitle;
      TextView tvDashboardTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDashboardTitle == null) {
        break missingId;
      }

      id = R.id.tvMosqueLocation;
      TextView tvMosqueLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvMosqueLocation == null) {
        break missingId;
      }

      id = R.id.tvMosqueLogoFallback;
      TextView tvMosqueLogoFallback = ViewBindings.findChildViewById(rootView, id);
      if (tvMosqueLogoFallback == null) {
        break missingId;
      }

      id = R.id.tvMosqueName;
      TextView tvMosqueName = ViewBindings.findChildViewById(rootView, id);
      if (tvMosqueName == null) {
        break missingId;
      }

      id = R.id.tvUserName;
      TextView tvUserName = ViewBindings.findChildViewById(rootView, id);
      if (tvUserName == null) {
        break missingId;
      }

      id = R.id.tvUserRole;
      TextView tvUserRole = ViewBindings.findChildViewById(rootView, id);
      if (tvUserRole == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a NestedScrollView; any other root class
      // fails here with ClassCastException instead of the missing-view message.
      return new LayoutDashboardBinding((NestedScrollView) rootView, actionLogout, cardMosqueLogo,
          ivMosqueLogo, menuDonation, menuLiveStreaming, menuManualBook, menuMedia, menuMosqueList,
          menuMosqueProfile, menuPrayerSchedule, menuRunningText, menuTvPlayer, menuUserAccount,
          tvDashboardTitle, tvMosqueLocation, tvMosqueLogoFallback, tvMosqueName, tvUserName,
          tvUserRole);
    }
    // Turns the numeric id into its resource name for the message, in the form
    // com.rennovel.masjidremote:id/tvUserRole.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means no caller ever holds a binding with absent views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
