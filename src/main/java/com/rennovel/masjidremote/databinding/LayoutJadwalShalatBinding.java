/*
 * Binds the views of layout_jadwal_shalat to typed final fields, so callers reach each widget
 * directly instead of looking it up by id every time. Both inflate overloads inflate the layout
 * without attaching it, attach it by hand if asked, and then hand the root to bind. bind looks up
 * every required id under that root, casts the root to NestedScrollView and passes all references
 * to the private constructor. Either every field is filled or bind throws, so a caller never holds
 * a half-filled binding. Every id checked in bind must exist in the layout with a matching view
 * class, or binding fails at runtime.
 */
package com.rennovel.masjidremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.rennovel.masjidremote.R;

/**
 * Holds one reference per widget, set once in the constructor and never changed. The constructor
 * is private, so instances come only from bind or the inflate overloads; no listeners or values
 * are set here, and all behaviour is wired by whoever holds the binding.
 */
public final class LayoutJadwalShalatBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; bind fills it by casting the view it was given, so a
   * layout whose root is not a NestedScrollView fails there with ClassCastException.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout actionDashboard;

  /**
   * The btnAdj fields come in Minus/Plus pairs, one pair for each of eight names (Asr, Dhuha,
   * Dhuhr, Fajr, Imsak, Isha, Maghrib, Sunrise), matching the eight tvAdj labels and the eight
   * tvTime labels further down.
   */
  @NonNull
  public final MaterialButton btnAdjAsrMinus;

  @NonNull
  public final MaterialButton btnAdjAsrPlus;

  @NonNull
  public final MaterialButton btnAdjDhuhaMinus;

  @NonNull
  public final MaterialButton btnAdjDhuhaPlus;

  @NonNull
  public final MaterialButton btnAdjDhuhrMinus;

  @NonNull
  public final MaterialButton btnAdjDhuhrPlus;

  @NonNull
  public final MaterialButton btnAdjFajrMinus;

  @NonNull
  public final MaterialButton btnAdjFajrPlus;

  @NonNull
  public final MaterialButton btnAdjImsakMinus;

  @NonNull
  public final MaterialButton btnAdjImsakPlus;

  @NonNull
  public final MaterialButton btnAdjIshaMinus;

  @NonNull
  public final MaterialButton btnAdjIshaPlus;

  @NonNull
  public final MaterialButton btnAdjMaghribMinus;

  @NonNull
  public final MaterialButton btnAdjMaghribPlus;

  @NonNull
  public final MaterialButton btnAdjSunriseMinus;

  @NonNull
  public final MaterialButton btnAdjSunrisePlus;

  /**
   * The btnIq fields also come in Minus/Plus pairs, but only for five names (Asr, Dhuhr, Fajr,
   * Isha, Maghrib); Dhuha, Imsak and Sunrise have no btnIq pair and no tvIq label, so code that
   * loops over all eight names must not assume these exist.
   */
  @NonNull
  public final MaterialButton btnIqAsrMinus;

  @NonNull
  public final MaterialButton btnIqAsrPlus;

  @NonNull
  public final MaterialButton btnIqDhuhrMinus;

  @NonNull
  public final MaterialButton btnIqDhuhrPlus;

  @NonNull
  public final MaterialButton btnIqFajrMinus;

  @NonNull
  public final MaterialButton btnIqFajrPlus;

  @NonNull
  public final MaterialButton btnIqIshaMinus;

  @NonNull
  public final MaterialButton btnIqIshaPlus;

  @NonNull
  public final MaterialButton btnIqMaghribMinus;

  @NonNull
  public final MaterialButton btnIqMaghribPlus;

  /**
   * Bound next to progressPrayer; toggling either one's state or visibility is left to the caller.
   */
  @NonNull
  public final MaterialButton btnRefreshPrayer;

  /**
   * Five btnSim buttons, for the same five names as the btnIq pairs, with no Dhuha, Imsak or
   * Sunrise entry.
   */
  @NonNull
  public final MaterialButton btnSimAsr;

  @NonNull
  public final MaterialButton btnSimDhuhr;

  @NonNull
  public final MaterialButton btnSimFajr;

  @NonNull
  public final MaterialButton btnSimIsha;

  @NonNull
  public final MaterialButton btnSimMaghrib;

  @NonNull
  public final ProgressBar progressPrayer;

  /**
   * The four radio buttons are bound one by one from the root; findChildViewById searches the
   * whole subtree, so which RadioGroup each sits in is decided by the layout and does not affect
   * these lookups.
   */
  @NonNull
  public final MaterialRadioButton rbAsrHanafi;

  @NonNull
  public final MaterialRadioButton rbAsrStandard;

  @NonNull
  public final MaterialRadioButton rbCalculationKemenag;

  @NonNull
  public final MaterialRadioButton rbCalculationSingapore;

  /**
   * A caller that reads getCheckedRadioButtonId from this group gets an R.id value such as
   * R.id.rbAsrHanafi, or -1 when nothing is checked, so comparisons should use those ids and not
   * positions.
   */
  @NonNull
  public final RadioGroup rgAsrMethod;

  @NonNull
  public final RadioGroup rgCalculationMethod;

  /**
   * One tvAdj label per name in the btnAdj pairs; nothing here ties a label to its buttons, so
   * keeping the shown value in step with Minus/Plus clicks is the caller's job.
   */
  @NonNull
  public final TextView tvAdjAsr;

  @NonNull
  public final TextView tvAdjDhuha;

  @NonNull
  public final TextView tvAdjDhuhr;

  @NonNull
  public final TextView tvAdjFajr;

  @NonNull
  public final TextView tvAdjImsak;

  @NonNull
  public final TextView tvAdjIsha;

  @NonNull
  public final TextView tvAdjMaghrib;

  @NonNull
  public final TextView tvAdjSunrise;

  /**
   * Five tvIq labels, one per btnIq pair, for the same five names.
   */
  @NonNull
  public final TextView tvIqAsr;

  @NonNull
  public final TextView tvIqDhuhr;

  @NonNull
  public final TextView tvIqFajr;

  @NonNull
  public final TextView tvIqIsha;

  @NonNull
  public final TextView tvIqMaghrib;

  @NonNull
  public final TextView tvPrayerTitle;

  /**
   * Eight tvTime labels, one per name in the btnAdj pairs.
   */
  @NonNull
  public final TextView tvTimeAsr;

  @NonNull
  public final TextView tvTimeDhuha;

  @NonNull
  public final TextView tvTimeDhuhr;

  @NonNull
  public final TextView tvTimeFajr;

  @NonNull
  public final TextView tvTimeImsak;

  @NonNull
  public final TextView tvTimeIsha;

  @NonNull
  public final TextView tvTimeMaghrib;

  @NonNull
  public final TextView tvTimeSunrise;

  @NonNull
  public final TextView tvTodayDate;

  @NonNull
  public final TextView tvWarning;

  /**
   * Only stores the references and performs no null or type checks, because bind has already done
   * both. Many parameters share a type, so a swapped argument in bind's call would still compile
   * and silently bind the wrong widget; the order here must stay the same as in that call.
   */
  private LayoutJadwalShalatBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout actionDashboard, @NonNull MaterialButton btnAdjAsrMinus,
      @NonNull MaterialButton btnAdjAsrPlus, @NonNull MaterialButton btnAdjDhuhaMinus,
      @NonNull MaterialButton btnAdjDhuhaPlus, @NonNull MaterialButton btnAdjDhuhrMinus,
      @NonNull MaterialButton btnAdjDhuhrPlus, @NonNull MaterialButton btnAdjFajrMinus,
      @NonNull MaterialButton btnAdjFajrPlus, @NonNull MaterialButton btnAdjImsakMinus,
      @NonNull MaterialButton btnAdjImsakPlus, @NonNull MaterialButton btnAdjIshaMinus,
      @NonNull MaterialButton btnAdjIshaPlus, @NonNull MaterialButton btnAdjMaghribMinus,
      @NonNull MaterialButton btnAdjMaghribPlus, @NonNull MaterialButton btnAdjSunriseMinus,
      @NonNull MaterialButton btnAdjSunrisePlus, @NonNull MaterialButton btnIqAsrMinus,
      @NonNull MaterialButton btnIqAsrPlus, @NonNull MaterialButton btnIqDhuhrMinus,
      @NonNull MaterialButton btnIqDhuhrPlus, @NonNull MaterialButton btnIqFajrMinus,
      @NonNull MaterialButton btnIqFajrPlus, @NonNull MaterialButton btnIqIshaMinus,
      @NonNull MaterialButton btnIqIshaPlus, @NonNull MaterialButton btnIqMaghribMinus,
      @NonNull MaterialButton btnIqMaghribPlus, @NonNull MaterialButton btnRefreshPrayer,
      @NonNull MaterialButton btnSimAsr, @NonNull MaterialButton btnSimDhuhr,
      @NonNull MaterialButton btnSimFajr, @NonNull MaterialButton btnSimIsha,
      @NonNull MaterialButton btnSimMaghrib, @NonNull ProgressBar progressPrayer,
      @NonNull MaterialRadioButton rbAsrHanafi, @NonNull MaterialRadioButton rbAsrStandard,
      @NonNull MaterialRadioButton rbCalculationKemenag,
      @NonNull MaterialRadioButton rbCalculationSingapore, @NonNull RadioGroup rgAsrMethod,
      @NonNull RadioGroup rgCalculationMethod, @NonNull TextView tvAdjAsr,
      @NonNull TextView tvAdjDhuha, @NonNull TextView tvAdjDhuhr, @NonNull TextView tvAdjFajr,
      @NonNull TextView tvAdjImsak, @NonNull TextView tvAdjIsha, @NonNull TextView tvAdjMaghrib,
      @NonNull TextView tvAdjSunrise, @NonNull TextView tvIqAsr, @NonNull TextView tvIqDhuhr,
      @NonNull TextView tvIqFajr, @NonNull TextView tvIqIsha, @NonNull TextView tvIqMaghrib,
      @NonNull TextView tvPrayerTitle, @NonNull TextView tvTimeAsr, @NonNull TextView tvTimeDhuha,
      @NonNull TextView tvTimeDhuhr, @NonNull TextView tvTimeFajr, @NonNull TextView tvTimeImsak,
      @NonNull TextView tvTimeIsha, @NonNull TextView tvTimeMaghrib,
      @NonNull TextView tvTimeSunrise, @NonNull TextView tvTodayDate, @NonNull TextView tvWarning) {
    this.rootView = rootView;
    this.actionDashboard = actionDashboard;
    this.btnAdjAsrMinus = btnAdjAsrMinus;
    this.btnAdjAsrPlus = btnAdjAsrPlus;
    this.btnAdjDhuhaMinus = btnAdjDhuhaMinus;
    this.btnAdjDhuhaPlus = btnAdjDhuhaPlus;
    this.btnAdjDhuhrMinus = btnAdjDhuhrMinus;
    this.btnAdjDhuhrPlus = btnAdjDhuhrPlus;
    this.btnAdjFajrMinus = btnAdjFajrMinus;
    this.btnAdjFajrPlus = btnAdjFajrPlus;
    this.btnAdjImsakMinus = btnAdjImsakMinus;
    this.btnAdjImsakPlus = btnAdjImsakPlus;
    this.btnAdjIshaMinus = btnAdjIshaMinus;
    this.btnAdjIshaPlus = btnAdjIshaPlus;
    this.btnAdjMaghribMinus = btnAdjMaghribMinus;
    this.btnAdjMaghribPlus = btnAdjMaghribPlus;
    this.btnAdjSunriseMinus = btnAdjSunriseMinus;
    this.btnAdjSunrisePlus = btnAdjSunrisePlus;
    this.btnIqAsrMinus = btnIqAsrMinus;
    this.btnIqAsrPlus = btnIqAsrPlus;
    this.btnIqDhuhrMinus = btnIqDhuhrMinus;
    this.btnIqDhuhrPlus = btnIqDhuhrPlus;
    this.btnIqFajrMinus = btnIqFajrMinus;
    this.btnIqFajrPlus = btnIqFajrPlus;
    this.btnIqIshaMinus = btnIqIshaMinus;
    this.btnIqIshaPlus = btnIqIshaPlus;
    this.btnIqMaghribMinus = btnIqMaghribMinus;
    this.btnIqMaghribPlus = btnIqMaghribPlus;
    this.btnRefreshPrayer = btnRefreshPrayer;
    this.btnSimAsr = btnSimAsr;
    this.btnSimDhuhr = btnSimDhuhr;
    this.btnSimFajr = btnSimFajr;
    this.btnSimIsha = btnSimIsha;
    this.btnSimMaghrib = btnSimMaghrib;
    this.progressPrayer = progressPrayer;
    this.rbAsrHanafi = rbAsrHanafi;
    this.rbAsrStandard = rbAsrStandard;
    this.rbCalculationKemenag = rbCalculationKemenag;
    this.rbCalculationSingapore = rbCalculationSingapore;
    this.rgAsrMethod = rgAsrMethod;
    this.rgCalculationMethod = rgCalculationMethod;
    this.tvAdjAsr = tvAdjAsr;
    this.tvAdjDhuha = tvAdjDhuha;
    this.tvAdjDhuhr = tvAdjDhuhr;
    this.tvAdjFajr = tvAdjFajr;
    this.tvAdjImsak = tvAdjImsak;
    this.tvAdjIsha = tvAdjIsha;
    this.tvAdjMaghrib = tvAdjMaghrib;
    this.tvAdjSunrise = tvAdjSunrise;
    this.tvIqAsr = tvIqAsr;
    this.tvIqDhuhr = tvIqDhuhr;
    this.tvIqFajr = tvIqFajr;
    this.tvIqIsha = tvIqIsha;
    this.tvIqMaghrib = tvIqMaghrib;
    this.tvPrayerTitle = tvPrayerTitle;
    this.tvTimeAsr = tvTimeAsr;
    this.tvTimeDhuha = tvTimeDhuha;
    this.tvTimeDhuhr = tvTimeDhuhr;
    this.tvTimeFajr = tvTimeFajr;
    this.tvTimeImsak = tvTimeImsak;
    this.tvTimeIsha = tvTimeIsha;
    this.tvTimeMaghrib = tvTimeMaghrib;
    this.tvTimeSunrise = tvTimeSunrise;
    this.tvTodayDate = tvTodayDate;
    this.tvWarning = tvWarning;
  }

  /**
   * Narrows the return type of ViewBinding.getRoot from View to NestedScrollView and returns the
   * same instance on every call, so it can be passed straight to setContentView or returned from a
   * fragment's onCreateView.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the inflated root is not attached anywhere, and its layout_
   * attributes are not turned into LayoutParams because no parent exists to build them. The caller
   * attaches the returned getRoot itself.
   */
  @NonNull
  public static LayoutJadwalShalatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attach set to false and then adds the view by hand.
   * LayoutInflater.inflate with attach set to true would return the parent instead of the inflated
   * view, and bind needs the layout's own root. The parent is still passed so that its
   * LayoutParams type is used for the root. With attachToParent true, parent must not be null, or
   * addView throws NullPointerException.
   */
  @NonNull
  public static LayoutJadwalShalatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_jadwal_shalat, parent, false);
    if (attachToParent) {
      // Runs before bind, so if bind later throws for a missing id, the view has already been
      // added to parent and stays there.
      parent.addView(root);
    }
    // Returns whatever bind builds; any exception from bind passes through unchanged.
    return bind(root);
  }

  /**
   * Works on any view already inflated from this layout, for example one inflated elsewhere or
   * obtained from findViewById. Ids are checked one by one and the first null stops the walk. If
   * the layout lacked both btnSimFajr and tvWarning, only btnSimFajr is reported, because its
   * check comes earlier in the sequence.
   */
  @NonNull
  public static LayoutJadwalShalatBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // The labeled block lets every failed check jump past the return straight to the error code
    // below, with id still holding the last id tried; the code after the block is reached only
    // through a break.
    missingId: {
      // Each step sets id before the lookup, so when a break happens id always names the view that
      // was just found missing, not the previous one.
      id = R.id.actionDashboard;
      // findChildViewById is generic, so the assignment casts its result to the declared type; a
      // view that exists under this id but has another class fails with ClassCastException, not
      // with the missing-view message.
      LinearLayout actionDashboard = ViewBindings.findChildViewById(rootView, id);
      if (actionDashboard == null) {
        break missingId;
      }

      // From here on every lookup starts again from rootView, not from the previous view, so the
      // order of the steps does not change what is found; it only decides which id gets reported
      // first.
      id = R.id.btnAdjAsrMinus;
      MaterialButton btnAdjAsrMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnAdjAsrMinus == null) {
        break missingId;
      }

      id = R.id.btnAdjAsrPlus;
      MaterialButton btnAdjAsrPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnAdjAsrPlus == null) {
        break missingId;
      }

      id = R.id.btnAdjDhuhaMinus;
      MaterialButton btnAdjDhuhaMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnAdjDhuhaMinus == null) {
        break missingId;
      }

      id = R.id.btnAdjDhuhaPlus;
      MaterialButton btnAdjDhuhaPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnAdjDhuhaPlus == null) {
        break missingId;
      }

      id = R.id.btnAdjDhuhrMinus;
      MaterialButton btnAdjDhuhrMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnAdjDhuhrMinus == null) {
        break missingId;
      }

      id = R.id.btnAdjDhuhrPlus;
      MaterialButton btnAdjDhuhrPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnAdjDhuhrPlus == null) {
        break missingId;
      }

      id = R.id.btnAdjFajrMinus;
      MaterialButton btnAdjFajrMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnAdjFajrMinus == null) {
        break missingId;
      }

      id = R.id.btnAdjFajrPlus;
      MaterialButton btnAdjFajrPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnAdjFajrPlus == null) {
        break missingId;
      }

      id = R.id.btnAdjImsakMinus;
      MaterialButton btnAdjImsakMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnAdjImsakMinus == null) {
        break missingId;
      }

      id = R.id.btnAdjImsakPlus;
      MaterialButton btnAdjImsakPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnAdjImsakPlus == null) {
        break missingId;
      }

      id = R.id.btnAdjIshaMinus;
      MaterialButton btnAdjIshaMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnAdjIshaMinus == null) {
        break missingId;
      }

      id = R.id.btnAdjIshaPlus;
      MaterialButton btnAdjIshaPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnAdjIshaPlus == null) {
        break missingId;
      }

      id = R.id.btnAdjMaghribMinus;
      MaterialButton btnAdjMaghribMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnAdjMaghribMinus == null) {
        break missingId;
      }

      id = R.id.btnAdjMaghribPlus;
      MaterialButton btnAdjMaghribPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnAdjMaghribPlus == null) {
        break missingId;
      }

      id = R.id.btnAdjSunriseMinus;
      MaterialButton btnAdjSunriseMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnAdjSunriseMinus == null) {
        break missingId;
      }

      id = R.id.btnAdjSunrisePlus;
      MaterialButton btnAdjSunrisePlus = ViewBindings.findChildViewById(rootView, id);
      if (btnAdjSunrisePlus == null) {
        break missingId;
      }

      id = R.id.btnIqAsrMinus;
      MaterialButton btnIqAsrMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnIqAsrMinus == null) {
        break missingId;
      }

      id = R.id.btnIqAsrPlus;
      MaterialButton btnIqAsrPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnIqAsrPlus == null) {
        break missingId;
      }

      id = R.id.btnIqDhuhrMinus;
      MaterialButton btnIqDhuhrMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnIqDhuhrMinus == null) {
        break missingId;
      }

      id = R.id.btnIqDhuhrPlus;
      MaterialButton btnIqDhuhrPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnIqDhuhrPlus == null) {
        break missingId;
      }

      id = R.id.btnIqFajrMinus;
      MaterialButton btnIqFajrMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnIqFajrMinus == null) {
        break missingId;
      }

      id = R.id.btnIqFajrPlus;
      MaterialButton btnIqFajrPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnIqFajrPlus == null) {
        break missingId;
      }

      id = R.id.btnIqIshaMinus;
      MaterialButton btnIqIshaMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnIqIshaMinus == null) {
        break missingId;
      }

      id = R.id.btnIqIshaPlus;
      MaterialButton btnIqIshaPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnIqIshaPlus == null) {
        break missingId;
      }

      id = R.id.btnIqMaghribMinus;
      MaterialButton btnIqMaghribMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnIqMaghribMinus == null) {
        break missingId;
      }

      id = R.id.btnIqMaghribPlus;
      MaterialButton btnIqMaghribPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnIqMaghribPlus == null) {
        break missingId;
      }

      // Part of the same sequence; if this id is missing, every lookup after it (btnSim through
      // tvWarning) is never tried.
      id = R.id.btnRefreshPrayer;
      MaterialButton btnRefreshPrayer = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshPrayer == null) {
        break missingId;
      }

      id = R.id.btnSimAsr;
      MaterialButton btnSimAsr = ViewBindings.findChildViewById(rootView, id);
      if (btnSimAsr == null) {
        break missingId;
      }

      id = R.id.btnSimDhuhr;
      MaterialButton btnSimDhuhr = ViewBindings.findChildViewById(rootView, id);
      if (btnSimDhuhr == null) {
        break missingId;
      }

      id = R.id.btnSimFajr;
      MaterialButton btnSimFajr = ViewBindings.findChildViewById(rootView, id);
      if (btnSimFajr == null) {
        break missingId;
      }

      id = R.id.btnSimIsha;
      MaterialButton btnSimIsha = ViewBindings.findChildViewById(rootView, id);
      if (btnSimIsha == null) {
        break missingId;
      }

      id = R.id.btnSimMaghrib;
      MaterialButton btnSimMaghrib = ViewBindings.findChildViewById(rootView, id);
      if (btnSimMaghrib == null) {
        break missingId;
      }

      // Declared as ProgressBar, so the layout may use any ProgressBar subclass here without
      // causing the cast failure described above.
      id = R.id.progressPrayer;
      ProgressBar progressPrayer = ViewBindings.findChildViewById(rootView, id);
      if (progressPrayer == null) {
        break missingId;
      }

      id = R.id.rbAsrHanafi;
      MaterialRadioButton rbAsrHanafi = ViewBindings.findChildViewById(rootView, id);
      if (rbAsrHanafi == null) {
        break missingId;
      }

      id = R.id.rbAsrStandard;
      MaterialRadioButton rbAsrStandard = ViewBindings.findChildViewById(rootView, id);
      if (rbAsrStandard == null) {
        break missingId;
      }

      id = R.id.rbCalculationKemenag;
      MaterialRadioButton rbCalculationKemenag = ViewBindings.findChildViewById(rootView, id);
      if (rbCalculationKemenag == null) {
        break missingId;
      }

      id = R.id.rbCalculationSingapore;
      MaterialRadioButton rbCalculationSingapore = ViewBindings.findChildViewById(rootView, id);
      if (rbCalculationSingapore == null) {
        break missingId;
      }

      // Looked up after its radio buttons, which works because each lookup is separate; binding a
      // button never depends on its group having been bound first.
      id = R.id.rgAsrMethod;
      RadioGroup rgAsrMethod = ViewBindings.findChildViewById(rootView, id);
      if (rgAsrMethod == null) {
        break missingId;
      }

      id = R.id.rgCalculationMethod;
      RadioGroup rgCalculationMethod = ViewBindings.findChildViewById(rootView, id);
      if (rgCalculationMethod == null) {
        break missingId;
      }

      id = R.id.tvAdjAsr;
      TextView tvAdjAsr = ViewBindings.findChildViewById(rootView, id);
      if (tvAdjAsr == null) {
        break missingId;
      }

      id = R.id.tvAdjDhuha;
      TextView tvAdjDhuha = ViewBindings.findChildViewById(rootView, id);
      if (tvAdjDhuha == null) {
        break missingId;
      }

      id = R.id.tvAdjDhuhr;
      TextView tvAdjDhuhr = ViewBindings.findChildViewById(rootView, id);
      if (tvAdjDhuhr == null) {
        break missingId;
      }

      id = R.id.tvAdjFajr;
      TextView tvAdjFajr = ViewBindings.findChildViewById(rootView, id);
      if (tvAdjFajr == null) {
        break missingId;
      }

      id = R.id.tvAdjImsak;
      TextView tvAdjImsak = ViewBindings.findChildViewById(rootView, id);
      if (tvAdjImsak == null) {
        break missingId;
      }

      id = R.id.tvAdjIsha;
      TextView tvAdjIsha = ViewBindings.findChildViewById(rootView, id);
      if (tvAdjIsha == null) {
        break missingId;
      }

      id = R.id.tvAdjMaghrib;
      TextView tvAdjMaghrib = ViewBindings.findChildViewById(rootView, id);
      if (tvAdjMaghrib == null) {
        break missingId;
      }

      id = R.id.tvAdjSunrise;
      TextView tvAdjSunrise = ViewBindings.findChildViewById(rootView, id);
      if (tvAdjSunrise == null) {
        break missingId;
      }

      id = R.id.tvIqAsr;
      TextView tvIqAsr = ViewBindings.findChildViewById(rootView, id);
      if (tvIqAsr == null) {
        break missingId;
      }

      id = R.id.tvIqDhuhr;
      TextView tvIqDhuhr = ViewBindings.findChildViewById(rootView, id);
      if (tvIqDhuhr == null) {
        break missingId;
      }

      id = R.id.tvIqFajr;
      TextView tvIqFajr = ViewBindings.findChildViewById(rootView, id);
      if (tvIqFajr == null) {
        break missingId;
      }

      id = R.id.tvIqIsha;
      TextView tvIqIsha = ViewBindings.findChildViewById(rootView, id);
      if (tvIqIsha == null) {
        break missingId;
      }

      id = R.id.tvIqMaghrib;
      TextView tvIqMaghrib = ViewBindings.findChildViewById(rootView, id);
      if (tvIqMaghrib == null) {
        break missingId;
      }

      // tvPrayerTitle is checked like every other view, so even a plain title label must exist, or
      // the whole binding fails.
      id = R.id.tvPrayerTitle;
      TextView tvPrayerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPrayerTitle == null) {
        break missingId;
      }

      id = R.id.tvTimeAsr;
      TextView tvTimeAsr = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeAsr == null) {
        break missingId;
      }

      id = R.id.tvTimeDhuha;
      TextView tvTimeDhuha = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeDhuha == null) {
        break missingId;
      }

      id = R.id.tvTimeDhuhr;
      TextView tvTimeDhuhr = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeDhuhr == null) {
        break missingId;
      }

      id = R.id.tvTimeFajr;
      TextView tvTimeFajr = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeFajr == null) {
        break missingId;
      }

      id = R.id.tvTimeImsak;
      TextView tvTimeImsak = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeImsak == null) {
        break missingId;
      }

      id = R.id.tvTimeIsha;
      TextView tvTimeIsha = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeIsha == null) {
        break missingId;
      }

      id = R.id.tvTimeMaghrib;
      TextView tvTimeMaghrib = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeMaghrib == null) {
        break missingId;
      }

      id = R.id.tvTimeSunrise;
      TextView tvTimeSunrise = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeSunrise == null) {
        break missingId;
      }

      id = R.id.tvTodayDate;
      TextView tvTodayDate = ViewBindings.findChildViewById(rootView, id);
      if (tvTodayDate == null) {
        break missingId;
      }

      // This is the 64th and final child lookup; reaching the return means all 64 were found.
      id = R.id.tvWarning;
      TextView tvWarning = ViewBindings.findChildViewById(rootView, id);
      if (tvWarning == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast of rootView is the one check on the
      // root's own class. The arguments must follow the constructor's parameter order exactly,
      // because many of them share a type.
      return new LayoutJadwalShalatBinding((NestedScrollView) rootView, actionDashboard,
          btnAdjAsrMinus, btnAdjAsrPlus, btnAdjDhuhaMinus, btnAdjDhuhaPlus, btnAdjDhuhrMinus,
          btnAdjDhuhrPlus, btnAdjFajrMinus, btnAdjFajrPlus, btnAdjImsakMinus, btnAdjImsakPlus,
          btnAdjIshaMinus, btnAdjIshaPlus, btnAdjMaghribMinus, btnAdjMaghribPlus,
          btnAdjSunriseMinus, btnAdjSunrisePlus, btnIqAsrMinus, btnIqAsrPlus, btnIqDhuhrMinus,
          btnIqDhuhrPlus, btnIqFajrMinus, btnIqFajrPlus, btnIqIshaMinus, btnIqIshaPlus,
          btnIqMaghribMinus, btnIqMaghribPlus, btnRefreshPrayer, btnSimAsr, btnSimDhuhr,
          btnSimFajr, btnSimIsha, btnSimMaghrib, progressPrayer, rbAsrHanafi, rbAsrStandard,
          rbCalculationKemenag, rbCalculationSingapore, rgAsrMethod, rgCalculationMethod,
          tvAdjAsr, tvAdjDhuha, tvAdjDhuhr, tvAdjFajr, tvAdjImsak, tvAdjIsha, tvAdjMaghrib,
          tvAdjSunrise, tvIqAsr, tvIqDhuhr, tvIqFajr, tvIqIsha, tvIqMaghrib, tvPrayerTitle,
          tvTimeAsr, tvTimeDhuha, tvTimeDhuhr, tvTimeFajr, tvTimeImsak, tvTimeIsha,
          tvTimeMaghrib, tvTimeSunrise, tvTodayDate, tvWarning);
    }
    // getResourceName() yields the package:type/entry form, for example
    // "com.rennovel.masjidremote:id/tvWarning". That form names the exact view that is absent
    // from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    // Uses a fixed prefix joined to the resource name, so the message always has this form, for
    // example "Missing required view with ID: " followed by the package, "id" and entry name.
    // getResourceName throws Resources.NotFoundException for an id it cannot resolve, so that
    // exception would surface instead of this one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
