/*
 * Holds typed references to the views of the activity_pairing layout so callers can use them
 * without repeated lookups. A caller can use either inflate overload, both of which end in bind,
 * or can pass an already inflated root straight to bind. bind finds each of the twenty-two
 * required child views by ID and calls the private constructor only after all are found. Otherwise
 * it throws, naming the first missing ID. The root is reached through getRoot, typed as
 * LinearLayout, and the child views are public final fields.
 */
package br.com.peltemex.play.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.peltemex.play.R;

/**
 * Instances never change after construction. Every field is final and is set once by the private
 * constructor, and bind, called directly or through inflate, is the only way to get an instance.
 */
public final class ActivityPairingBinding implements ViewBinding {
  /**
   * Private and typed as the layout's top-level LinearLayout. bind casts the given root to this
   * type, so a root of any other class fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView codeText;

  @NonNull
  public final TextView deviceStatusText;

  @NonNull
  public final TextView diagnosticText;

  @NonNull
  public final TextView helpText;

  @NonNull
  public final LinearLayout loadingContent;

  @NonNull
  public final TextView loadingDetailText;

  @NonNull
  public final TextView loadingGlobalLabel;

  @NonNull
  public final ImageView loadingIcon;

  @NonNull
  public final TextView loadingMediaBytesText;

  @NonNull
  public final ProgressBar loadingMediaProgress;

  @NonNull
  public final TextView loadingMediaText;

  @NonNull
  public final TextView loadingPercentText;

  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final TextView loadingStatusText;

  @NonNull
  public final TextView loadingTitleText;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView networkStatusText;

  @NonNull
  public final LinearLayout pairingContent;

  @NonNull
  public final Button retryButton;

  @NonNull
  public final TextView serverStatusText;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView titleText;

  /**
   * Private so that only bind can build an instance, and bind calls it only after checking that no
   * argument is null.
   */
  private ActivityPairingBinding(@NonNull LinearLayout rootView, @NonNull TextView codeText,
      @NonNull TextView deviceStatusText, @NonNull TextView diagnosticText,
      @NonNull TextView helpText, @NonNull LinearLayout loadingContent,
      @NonNull TextView loadingDetailText, @NonNull TextView loadingGlobalLabel,
      @NonNull ImageView loadingIcon, @NonNull TextView loadingMediaBytesText,
      @NonNull ProgressBar loadingMediaProgress, @NonNull TextView loadingMediaText,
      @NonNull TextView loadingPercentText, @NonNull ProgressBar loadingProgress,
      @NonNull TextView loadingStatusText, @NonNull TextView loadingTitleText,
      @NonNull ImageView logo, @NonNull TextView networkStatusText,
      @NonNull LinearLayout pairingContent, @NonNull Button retryButton,
      @NonNull TextView serverStatusText, @NonNull TextView statusText,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.codeText = codeText;
    this.deviceStatusText = deviceStatusText;
    this.diagnosticText = diagnosticText;
    this.helpText = helpText;
    this.loadingContent = loadingContent;
    this.loadingDetailText = loadingDetailText;
    this.loadingGlobalLabel = loadingGlobalLabel;
    this.loadingIcon = loadingIcon;
    this.loadingMediaBytesText = loadingMediaBytesText;
    this.loadingMediaProgress = loadingMediaProgress;
    this.loadingMediaText = loadingMediaText;
    this.loadingPercentText = loadingPercentText;
    this.loadingProgress = loadingProgress;
    this.loadingStatusText = loadingStatusText;
    this.loadingTitleText = loadingTitleText;
    this.logo = logo;
    this.networkStatusText = networkStatusText;
    this.pairingContent = pairingContent;
    this.retryButton = retryButton;
    this.serverStatusText = serverStatusText;
    this.statusText = statusText;
    this.titleText = titleText;
  }

  /**
   * Returns the same object that was passed to bind, narrowing the View return type of the
   * ViewBinding interface to LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no layout parameters from a parent and stays detached, so the
   * caller must attach getRoot itself, for example with setContentView.
   */
  @NonNull
  public static ActivityPairingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null, because the root is added to it with
   * addView.
   */
  @NonNull
  public static ActivityPairingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false. The parent only supplies the root's layout parameters, and
    // attaching happens separately below, so the inflater returns the layout's own root rather
    // than the parent.
    View root = inflater.inflate(R.layout.activity_pairing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Shares the lookups and checks in bind, so an inflated layout that lacks a required ID fails
    // the same way as a directly bound one.
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first required ID, in the search order below, that has
   * no matching view under rootView. If every view is found but the root is not a LinearLayout,
   * the final cast throws ClassCastException instead.
   */
  @NonNull
  public static ActivityPairingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labeled block to the single throw after it, so no
    // per-view error handling is needed.
    missingId: {
      // id is set before each lookup so that, after a break, it still holds exactly the ID whose
      // view was missing.
      id = R.id.codeText;
      // findChildViewById searches the root's descendants, not the root itself, and returns null
      // when none of them has this ID.
      TextView codeText = ViewBindings.findChildViewById(rootView, id);
      if (codeText == null) {
        break missingId;
      }

      id = R.id.deviceStatusText;
      TextView deviceStatusText = ViewBindings.findChildViewById(rootView, id);
      if (deviceStatusText == null) {
        break missingId;
      }

      id = R.id.diagnosticText;
      TextView diagnosticText = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticText == null) {
        break missingId;
      }

      id = R.id.helpText;
      TextView helpText = ViewBindings.findChildViewById(rootView, id);
      if (helpText == null) {
        break missingId;
      }

      id = R.id.loadingContent;
      LinearLayout loadingContent = ViewBindings.findChildViewById(rootView, id);
      if (loadingContent == null) {
        break missingId;
      }

      id = R.id.loadingDetailText;
      TextView loadingDetailText = ViewBindings.findChildViewById(rootView, id);
      if (loadingDetailText == null) {
        break missingId;
      }

      id = R.id.loadingGlobalLabel;
      TextView loadingGlobalLabel = ViewBindings.findChildViewById(rootView, id);
      if (loadingGlobalLabel == null) {
        break missingId;
      }

      id = R.id.loadingIcon;
      ImageView loadingIcon = ViewBindings.findChildViewById(rootView, id);
      if (loadingIcon == null) {
        break missingId;
      }

      id = R.id.loadingMediaBytesText;
      TextView loadingMediaBytesText = ViewBindings.findChildViewById(rootView, id);
      if (loadingMediaBytesText == null) {
        break missingId;
      }

      id = R.id.loadingMediaProgress;
      ProgressBar loadingMediaProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingMediaProgress == null) {
        break missingId;
      }

      id = R.id.loadingMediaText;
      TextView loadingMediaText = ViewBindings.findChildViewById(rootView, id);
      if (loadingMediaText == null) {
        break missingId;
      }

      id = R.id.loadingPercentText;
      TextView loadingPercentText = ViewBindings.findChildViewById(rootView, id);
      if (loadingPercentText == null) {
        break missingId;
      }

      id = R.id.loadingProgress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.loadingStatusText;
      TextView loadingStatusText = ViewBindings.findChildViewById(rootView, id);
      if (loadingStatusText == null) {
        break missingId;
      }

      id = R.id.loadingTitleText;
      TextView loadingTitleText = ViewBindings.findChildViewById(rootView, id);
      if (loadingTitleText == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.networkStatusText;
      TextView networkStatusText = ViewBindings.findChildViewById(rootView, id);
      if (networkStatusText == null) {
        break missingId;
      }

      id = R.id.pairingContent;
      LinearLayout pairingContent = ViewBindings.findChildViewById(rootView, id);
      if (pairingContent == null) {
        break missingId;
      }

      id = R.id.retryButton;
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.serverStatusText;
      TextView serverStatusText = ViewBindings.findChildViewById(rootView, id);
      if (serverStatusText == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Reached only when all twenty-two lookups succeeded, so no argument passed here is null.
      return new ActivityPairingBinding((LinearLayout) rootView, codeText, deviceStatusText,
          diagnosticText, helpText, loadingContent, loadingDetailText, loadingGlobalLabel,
          loadingIcon, loadingMediaBytesText, loadingMediaProgress, loadingMediaText,
          loadingPercentText, loadingProgress, loadingStatusText, loadingTitleText, logo,
          networkStatusText, pairingContent, retryButton, serverStatusText, statusText, titleText);
    }
    // Turns the numeric ID into its package:type/entry resource name, so the message points at a
    // layout entry rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
