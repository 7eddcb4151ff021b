/*
 * Gives typed access to the views of the live layout, whose root is a LinearLayout rather than the
 * NestedScrollView used by the other bindings here. inflate reads R.layout.layout_live and passes
 * the tree to bind. bind looks up eleven children by id in declaration order and builds the
 * binding only when all of them were found. btnStartLive and btnStopLive are typed
 * MaterialCardView, while btnUpdateMessage is a Button; each type must match its element in the
 * layout.
 */
package com.rennovel.masjidremote.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.rennovel.masjidremote.R;

public final class LayoutLiveBinding implements ViewBinding {
  /**
   * Typed LinearLayout, and getRoot returns that type, because bind casts the inflated root to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout actionBack;

  @NonNull
  public final MaterialCardView btnStartLive;

  @NonNull
  public final MaterialCardView btnStopLive;

  @NonNull
  public final Button btnUpdateMessage;

  @NonNull
  public final MaterialCardView cameraFrame;

  /**
   * Holds the SurfaceView itself. Its drawing surface is created separately from the view, so
   * having this reference does not mean the surface is ready to draw on.
   */
  @NonNull
  public final SurfaceView cameraPreview;

  @NonNull
  public final CheckBox checkTampilkan;

  @NonNull
  public final EditText etMessage;

  @NonNull
  public final TextView tvLiveTitle;

  @NonNull
  public final TextView tvMessageOverlay;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so instances come only from bind after all eleven lookups have returned non-null
   * views.
   */
  private LayoutLiveBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout actionBack,
      @NonNull MaterialCardView btnStartLive, @NonNull MaterialCardView btnStopLive,
      @NonNull Button btnUpdateMessage, @NonNull MaterialCardView cameraFrame,
      @NonNull SurfaceView cameraPreview, @NonNull CheckBox checkTampilkan,
      @NonNull EditText etMessage, @NonNull TextView tvLiveTitle, @NonNull TextView tvMessageOverlay,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.actionBack = actionBack;
    this.btnStartLive = btnStartLive;
    this.btnStopLive = btnStopLive;
    this.btnUpdateMessage = btnUpdateMessage;
    this.cameraFrame = cameraFrame;
    this.cameraPreview = cameraPreview;
    this.checkTampilkan = checkTampilkan;
    this.etMessage = etMessage;
    this.tvLiveTitle = tvLiveTitle;
    this.tvMessageOverlay = tvMessageOverlay;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiveBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment; the root then carries no container layout
    // parameters until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters, since attachToRoot is false. If attachToParent
    // is true, the root is added by hand, and parent must not be null.
    View root = inflater.inflate(R.layout.layout_live, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // The checks stop at the first missing view. For example, if cameraPreview and tvStatus are
    // both absent, the exception names cameraPreview, which is looked up earlier.
    missingId: {
      id = R.id.actionBack;
      LinearLayout actionBack = ViewBindings.findChildViewById(rootView, id);
      if (actionBack == null) {
        break missingId;
      }

      id = R.id.btnStartLive;
      MaterialCardView btnStartLive = ViewBindings.findChildViewById(rootView, id);
      if (btnStartLive == null) {
        break missingId;
      }

      id = R.id.btnStopLive;
      MaterialCardView btnStopLive = ViewBindings.findChildViewById(rootView, id);
      if (btnStopLive == null) {
        break missingId;
      }

      id = R.id.btnUpdateMessage;
      Button btnUpdateMessage = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateMessage == null) {
        break missingId;
      }

      id = R.id.cameraFrame;
      MaterialCardView cameraFrame = ViewBindings.findChildViewById(rootView, id);
      if (cameraFrame == null) {
        break missingId;
      }

      id = R.id.cameraPreview;
      SurfaceView cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = R.id.checkTampilkan;
      CheckBox checkTampilkan = ViewBindings.findChildViewById(rootView, id);
      if (checkTampilkan == null) {
        break missingId;
      }

      id = R.id.etMessage;
      EditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.tvLiveTitle;
      TextView tvLiveTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveTitle == null) {
        break missingId;
      }

      id = R.id.tvMessageOverlay;
      TextView tvMessageOverlay = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageOverlay == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The cast to LinearLayout throws ClassCastException if the layout's root element is of
      // another class.
      return new LayoutLiveBinding((LinearLayout) rootView, actionBack, btnStartLive, btnStopLive,
          btnUpdateMessage, cameraFrame, cameraPreview, checkTampilkan, etMessage, tvLiveTitle,
          tvMessageOverlay, tvStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The resource name in the message identifies the missing view by its id name rather than by
    // its numeric value.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
