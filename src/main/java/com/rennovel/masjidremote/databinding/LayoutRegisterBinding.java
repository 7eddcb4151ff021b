/*
 * Connects the register form layout to typed view references. `inflate` builds the tree from
 * R.layout.layout_register and passes it to `bind`. `bind` looks up 24 required child views by id
 * and hands them, with the root, to the private constructor. The result exposes the root as a
 * FrameLayout, plus public final fields for three MaterialButtons, nine TextInputEditTexts, nine
 * TextInputLayouts, a FrameLayout, a ProgressBar and a TextView. If any id is missing, `bind`
 * throws instead of returning a partly filled binding, so callers can use every field without null
 * checks.
 */
package com.rennovel.masjidremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rennovel.masjidremote.R;

/**
 * Instances come only from `bind`, since the constructor is private, so every field holds a view
 * that a lookup actually found.
 */
public final class LayoutRegisterBinding implements ViewBinding {
  /**
   * Kept private and reached through `getRoot`, which returns it typed as FrameLayout rather than
   * plain View.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnSetLocation;

  @NonNull
  public final TextInputEditText etAddress;

  @NonNull
  public final TextInputEditText etCity;

  @NonNull
  public final TextInputEditText etFullName;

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
  public final FrameLayout loadingOverlay;

  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final TextInputLayout tilAddress;

  @NonNull
  public final TextInputLayout tilCity;

  @NonNull
  public final TextInputLayout tilFullName;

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

  /**
   * Stores each reference unchanged. The argument order must match the call at the end of `bind`:
   * many parameters share a type, so swapping two of them would still compile but wire the wrong
   * views.
   */
  private LayoutRegisterBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnCancel,
      @NonNull MaterialButton btnSave, @NonNull MaterialButton btnSetLocation,
      @NonNull TextInputEditText etAddress, @NonNull TextInputEditText etCity,
      @NonNull TextInputEditText etFullName, @NonNull TextInputEditText etLatitude,
      @NonNull TextInputEditText etLongitude, @NonNull TextInputEditText etMosqueName,
      @NonNull TextInputEditText etPostalCode, @NonNull TextInputEditText etProvince,
      @NonNull TextInputEditText etWhatsapp, @NonNull FrameLayout loadingOverlay,
      @NonNull ProgressBar loadingProgress, @NonNull TextView loadingText,
      @NonNull TextInputLayout tilAddress, @NonNull TextInputLayout tilCity,
      @NonNull TextInputLayout tilFullName, @NonNull TextInputLayout tilLatitude,
      @NonNull TextInputLayout tilLongitude, @NonNull TextInputLayout tilMosqueName,
      @NonNull TextInputLayout tilPostalCode, @NonNull TextInputLayout tilProvince,
      @NonNull TextInputLayout tilWhatsapp) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSave = btnSave;
    this.btnSetLocation = btnSetLocation;
    this.etAddress = etAddress;
    this.etCity = etCity;
    this.etFullName = etFullName;
    this.etLatitude = etLatitude;
    this.etLongitude = etLongitude;
    this.etMosqueName = etMosqueName;
    this.etPostalCode = etPostalCode;
    this.etProvince = etProvince;
    this.etWhatsapp = etWhatsapp;
    this.loadingOverlay = loadingOverlay;
    this.loadingProgress = loadingProgress;
    this.loadingText = loadingText;
    this.tilAddress = tilAddress;
    this.tilCity = tilCity;
    this.tilFullName = tilFullName;
    this.tilLatitude = tilLatitude;
    this.tilLongitude = tilLongitude;
    this.tilMosqueName = tilMosqueName;
    this.tilPostalCode = tilPostalCode;
    this.tilProvince = tilProvince;
    this.tilWhatsapp = tilWhatsapp;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is not attached and gets no parent-derived layout params.
   * The caller must put `getRoot()` into a hierarchy itself, for example with `setContentView`.
   */
  @NonNull
  public static LayoutRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing `parent` with attachToRoot false lets the inflater build the root's layout params
    // from the parent without adding it yet. The view is then added separately below.
    View root = inflater.inflate(R.layout.layout_register, parent, false);
    // When `attachToParent` is true, `parent` must be non-null, or `addView` throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attach, so a layout missing an id has already been added to
    // `parent` when `bind` throws.
    return bind(root);
  }

  /**
   * Accepts any tree inflated from this layout, not only one made by `inflate`. `rootView` must
   * itself be a FrameLayout, or the cast at the end throws ClassCastException.
   */
  @NonNull
  public static LayoutRegisterBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's id.
    int id;
    missingId: {
      // Lookups run in this fixed order, so when several views are missing only the first one is
      // reported. For example, with both etCity and tilCity absent, the error names etCity.
      id = R.id.btnCancel;
      // `findChildViewById` returns null when `rootView` is not a ViewGroup and searches only
      // below the root. A view whose id sits on the root itself is therefore not found here.
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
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

      id = R.id.etFullName;
      TextInputEditText etFullName = ViewBindings.findChildViewById(rootView, id);
      if (etFullName == null) {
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

      id = R.id.loadingOverlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.loadingProgress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.loadingText;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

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

      id = R.id.tilFullName;
      TextInputLayout tilFullName = ViewBindings.findChildViewById(rootView, id);
      if (tilFullName == null) {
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

      // Reached only when all 24 lookups returned non-null views.
      return new LayoutRegisterBinding((FrameLayout) rootView, btnCancel, btnSave, btnSetLocation,
          etAddress, etCity, etFullName, etLatitude, etLongitude, etMosqueName, etPostalCode,
          etProvince, etWhatsapp, loadingOverlay, loadingProgress, loadingText, tilAddress, tilCity,
          tilFullName, tilLatitude, tilLongitude, tilMosqueName, tilPostalCode, tilProvince,
          tilWhatsapp);
    }
    // `getResourceName` turns the int id into its full "package:type/entry" name, so the message
    // identifies the view by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, instead of returning null, keeps the @NonNull promise made by `bind` and both
    // `inflate` overloads.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
