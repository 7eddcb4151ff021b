/*
 * Holds typed references to the root scroll view and twenty-four child views of the layout_profile
 * resource: buttons, text inputs with their TextInputLayout wrappers, an image view and several
 * text views. Instances come from inflate, which builds the tree from the resource and passes it
 * to bind, or from bind applied to an already inflated tree. bind looks up each child by resource
 * ID in a fixed order and builds the binding only when every lookup succeeds. It throws otherwise,
 * so a live instance always has every public field set to a non-null view. The fields are final,
 * so the references cannot be swapped, though the views themselves stay mutable.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rennovel.masjidremote.R;

public final class LayoutProfileBinding implements ViewBinding {
  /**
   * Private and returned by getRoot, whose override narrows the ViewBinding return type so callers
   * get the NestedScrollView without casting.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout actionDashboard;

  /**
   * The public fields are named after the view IDs they were resolved from, so etX and tilX are
   * separate lookups; the code here does not check how those views are nested in the layout.
   */
  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnSetLocation;

  @NonNull
  public final TextInputEditText etAddress;

  @NonNull
  public final TextInputEditText etCity;

  @NonNull
  public final TextInputEditText etEmail;

  @NonNull
  public final TextInputEditText etLatitude;

  @NonNull
  public final TextInputEditText etLongitude;

  @NonNull
  public final TextInputEditText etMosqueName;

  @NonNull
  public final TextInputEditText etPostalCode;

  @NonNull
  public final TextInputEditText etProvince;

  @NonNull
  public final TextInputEditText etWhatsapp;

  @NonNull
  public final ImageView ivMosqueLogo;

  @NonNull
  public final TextInputLayout tilAddress;

  @NonNull
  public final TextInputLayout tilCity;

  @NonNull
  public final TextInputLayout tilEmail;

  @NonNull
  public final TextInputLayout tilLatitude;

  @NonNull
  public final TextInputLayout tilLongitude;

  @NonNull
  public final TextInputLayout tilMosqueName;

  @NonNull
  public final TextInputLayout tilPostalCode;

  @NonNull
  public final TextInputLayout tilProvince;

  @NonNull
  public final TextInputLayout tilWhatsapp;

  @NonNull
  public final TextView tvChangeLogo;

  @NonNull
  public final TextView tvMosqueLogoFallback;

  @NonNull
  public final TextView tvProfileTitle;

  /**
   * Private, so the only way to get an instance is through bind, which supplies all twenty-five
   * views after confirming that none is null.
   */
  private LayoutProfileBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout actionDashboard, @NonNull MaterialButton btnSave,
      @NonNull MaterialButton btnSetLocation, @NonNull TextInputEditText etAddress,
      @NonNull TextInputEditText etCity, @NonNull TextInputEditText etEmail,
      @NonNull TextInputEditText etLatitude, @NonNull TextInputEditText etLongitude,
      @NonNull TextInputEditText etMosqueName, @NonNull TextInputEditText etPostalCode,
      @NonNull TextInputEditText etProvince, @NonNull TextInputEditText etWhatsapp,
      @NonNull ImageView ivMosqueLogo, @NonNull TextInputLayout tilAddress,
      @NonNull TextInputLayout tilCity, @NonNull TextInputLayout tilEmail,
      @NonNull TextInputLayout tilLatitude, @NonNull TextInputLayout tilLongitude,
      @NonNull TextInputLayout tilMosqueName, @NonNull TextInputLayout tilPostalCode,
      @NonNull TextInputLayout tilProvince, @NonNull TextInputLayout tilWhatsapp,
      @NonNull TextView tvChangeLogo, @NonNull TextView tvMosqueLogoFallback,
      @NonNull TextView tvProfileTitle) {
    this.rootView = rootView;
    this.actionDashboard = actionDashboard;
    this.btnSave = btnSave;
    this.btnSetLocation = btnSetLocation;
    this.etAddress = etAddress;
    this.etCity = etCity;
    this.etEmail = etEmail;
    this.etLatitude = etLatitude;
    this.etLongitude = etLongitude;
    this.etMosqueName = etMosqueName;
    this.etPostalCode = etPostalCode;
    this.etProvince = etProvince;
    this.etWhatsapp = etWhatsapp;
    this.ivMosqueLogo = ivMosqueLogo;
    this.tilAddress = tilAddress;
    this.tilCity = tilCity;
    this.tilEmail = tilEmail;
    this.tilLatitude = tilLatitude;
    this.tilLongitude = tilLongitude;
    this.tilMosqueName = tilMosqueName;
    this.tilPostalCode = tilPostalCode;
    this.tilProvince = tilProvince;
    this.tilWhatsapp = tilWhatsapp;
    this.tvChangeLogo = tvChangeLogo;
    this.tvMosqueLogoFallback = tvMosqueLogoFallback;
    this.tvProfileTitle = tvProfileTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent and no attachment; the root is inflated without layout parameters
    // from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while forcing attach to false lets the inflater derive layout parameters
    // from the parent without adding the view yet. Attaching then happens only on request. Calling
    // with attachToParent true and a null parent fails with NullPointerException at addView.
    View root = inflater.inflate(R.layout.layout_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after the optional attachment, so when a child is missing the exception is
    // thrown with the root already in the parent.
    return bind(root);
  }

  @NonNull
  public static LayoutProfileBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing one ends the lookup.
    int id;
    missingId: {
      // The ID is written to id before each lookup, so a break leaves id naming the first view
      // that was not found. If both etCity and tilCity were absent, only R.id.etCity would be
      // reported, because etCity comes earlier in this order and the lookups after the break never
      // run.
      id = R.id.actionDashboard;
      LinearLayout actionDashboard = ViewBindings.findChildViewById(rootView, id);
      if (actionDashboard == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnSetLocation;
      MaterialButton btnSetLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnSetLocation == null) {
        break missingId;
      }

      id = R.id.etAddress;
      TextInputEditText etAddress = ViewBindings.findChildViewById(rootView, id);
      if (etAddress == null) {
        break missingId;
      }

      id = R.id.etCity;
      TextInputEditText etCity = ViewBindings.findChildViewById(rootView, id);
      if (etCity == null) {
        break missingId;
      }

      id = R.id.etEmail;
      TextInputEditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.etLatitude;
      TextInputEditText etLatitude = ViewBindings.findChildViewById(rootView, id);
      if (etLatitude == null) {
        break missingId;
      }

      id = R.id.etLongitude;
      TextInputEditText etLongitude = ViewBindings.findChildViewById(rootView, id);
      if (etLongitude == null) {
        break missingId;
      }

      id = R.id.etMosqueName;
      TextInputEditText etMosqueName = ViewBindings.findChildViewById(rootView, id);
      if (etMosqueName == null) {
        break missingId;
      }

      id = R.id.etPostalCode;
      TextInputEditText etPostalCode = ViewBindings.findChildViewById(rootView, id);
      if (etPostalCode == null) {
        break missingId;
      }

      id = R.id.etProvince;
      TextInputEditText etProvince = ViewBindings.findChildViewById(rootView, id);
      if (etProvince == null) {
        break missingId;
      }

      id = R.id.etWhatsapp;
      TextInputEditText etWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (etWhatsapp == null) {
        break missingId;
      }

      // The image view and the fallback text view further down are looked up separately, and both
      // must exist for binding to succeed; the shown code does not decide which one is visible.
      id = R.id.ivMosqueLogo;
      ImageView ivMosqueLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivMosqueLogo == null) {
        break missingId;
      }

      // The TextInputLayout lookups follow all of the TextInputEditText ones, so a missing edit
      // text is always reported before a missing layout.
      id = R.id.tilAddress;
      TextInputLayout tilAddress = ViewBindings.findChildViewById(rootView, id);
      if (tilAddress == null) {
        break missingId;
      }

      id = R.id.tilCity;
      TextInputLayout tilCity = ViewBindings.findChildViewById(rootView, id);
      if (tilCity == null) {
        break missingId;
      }

      id = R.id.tilEmail;
      TextInputLayout tilEmail = ViewBindings.findChildViewById(rootView, id);
      if (tilEmail == null) {
        break missingId;
      }

      id = R.id.tilLatitude;
      TextInputLayout tilLatitude = ViewBindings.findChildViewById(rootView, id);
      if (tilLatitude == null) {
        break missingId;
      }

      id = R.id.tilLongitude;
      TextInputLayout tilLongitude = ViewBindings.findChildViewById(rootView, id);
      if (tilLongitude == null) {
        break missingId;
      }

      id = R.id.tilMosqueName;
      TextInputLayout tilMosqueName = ViewBindings.findChildViewById(rootView, id);
      if (tilMosqueName == null) {
        break missingId;
      }

      id = R.id.tilPostalCode;
      TextInputLayout tilPostalCode = ViewBindings.findChildViewById(rootView, id);
      if (tilPostalCode == null) {
        break missingId;
      }

      id = R.id.tilProvince;
      TextInputLayout tilProvince = ViewBindings.findChildViewById(rootView, id);
      if (tilProvince == null) {
        break missingId;
      }

      id = R.id.tilWhatsapp;
      TextInputLayout tilWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (tilWhatsapp == null) {
        break missingId;
      }

      id = R.id.tvChangeLogo;
      TextView tvChangeLogo = ViewBindings.findChildViewById(rootView, id);
      if (tvChangeLogo == null) {
        break missingId;
      }

      id = R.id.tvMosqueLogoFallback;
      TextView tvMosqueLogoFallback = ViewBindings.findChildViewById(rootView, id);
      if (tvMosqueLogoFallback == null) {
        break missingId;
      }

      id = R.id.tvProfileTitle;
      TextView tvProfileTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileTitle == null) {
        break missingId;
      }

      // Reached only when all twenty-four lookups return a view. The cast assumes rootView is a
      // NestedScrollView and throws ClassCastException if it is not, which also happens when bind
      // is called directly with some other kind of root.
      return new LayoutProfileBinding((NestedScrollView) rootView, actionDashboard, btnSave,
          btnSetLocation, etAddress, etCity, etEmail, etLatitude, etLongitude, etMosqueName,
          etPostalCode, etProvince, etWhatsapp, ivMosqueLogo, tilAddress, tilCity, tilEmail,
          tilLatitude, tilLongitude, tilMosqueName, tilPostalCode, tilProvince, tilWhatsapp,
          tvChangeLogo, tvMosqueLogoFallback, tvProfileTitle);
    }
    // Resolves the numeric ID to a name of the form package:id/entry, such as
    // com.rennovel.masjidremote:id/etCity, so the NullPointerException message identifies the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
