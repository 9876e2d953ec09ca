/*
 * Holds typed references to the views of the activity_player layout, built along the same path as
 * the other binding. inflate builds the view tree, and bind finds each required child and throws
 * NullPointerException with the resource name of the first one missing. playerRoot is not searched
 * for. It is the root view itself cast to FrameLayout, so the private rootView field and
 * playerRoot refer to the same object. All fields are final and set only by the private
 * constructor.
 */
package br.com.peltemex.play.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.peltemex.play.R;

public final class ActivityPlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout mediaHost;

  /**
   * Same object as rootView and getRoot, not a child of the root.
   */
  @NonNull
  public final FrameLayout playerRoot;

  @NonNull
  public final TextView stateDetailText;

  @NonNull
  public final TextView stateGlobalLabel;

  @NonNull
  public final ImageView stateIcon;

  @NonNull
  public final TextView stateMediaBytesText;

  @NonNull
  public final ProgressBar stateMediaProgress;

  @NonNull
  public final TextView stateMediaText;

  @NonNull
  public final FrameLayout statePanel;

  @NonNull
  public final TextView statePercentText;

  @NonNull
  public final ProgressBar stateProgress;

  @NonNull
  public final Button stateRetryButton;

  @NonNull
  public final TextView stateText;

  @NonNull
  public final TextView stateTitleText;

  /**
   * Private so that only bind can build an instance, after every lookup has returned a non-null
   * view.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout mediaHost,
      @NonNull FrameLayout playerRoot, @NonNull TextView stateDetailText,
      @NonNull TextView stateGlobalLabel, @NonNull ImageView stateIcon,
      @NonNull TextView stateMediaBytesText, @NonNull ProgressBar stateMediaProgress,
      @NonNull TextView stateMediaText, @NonNull FrameLayout statePanel,
      @NonNull TextView statePercentText, @NonNull ProgressBar stateProgress,
      @NonNull Button stateRetryButton, @NonNull TextView stateText,
      @NonNull TextView stateTitleText) {
    this.rootView = rootView;
    this.mediaHost = mediaHost;
    this.playerRoot = playerRoot;
    this.stateDetailText = stateDetailText;
    this.stateGlobalLabel = stateGlobalLabel;
    this.stateIcon = stateIcon;
    this.stateMediaBytesText = stateMediaBytesText;
    this.stateMediaProgress = stateMediaProgress;
    this.stateMediaText = stateMediaText;
    this.statePanel = statePanel;
    this.statePercentText = statePercentText;
    this.stateProgress = stateProgress;
    this.stateRetryButton = stateRetryButton;
    this.stateText = stateText;
    this.stateTitleText = stateTitleText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false. The parent only supplies layout parameters, and attaching is
    // done below, which requires parent to be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing ID in the search order below. A root that
   * is not a FrameLayout instead throws ClassCastException once mediaHost has been found.
   */
  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks to the throw after this block, with id still holding the ID that was
    // being searched.
    missingId: {
      // mediaHost is checked first. If it is missing, the error names it and the root is never
      // cast.
      id = R.id.mediaHost;
      FrameLayout mediaHost = ViewBindings.findChildViewById(rootView, id);
      if (mediaHost == null) {
        break missingId;
      }

      // Taken directly rather than searched for, because findChildViewById looks only below the
      // root. The cast fails here, before any later child is checked, if the root is another kind
      // of view.
      FrameLayout playerRoot = (FrameLayout) rootView;

      id = R.id.stateDetailText;
      TextView stateDetailText = ViewBindings.findChildViewById(rootView, id);
      if (stateDetailText == null) {
        break missingId;
      }

      id = R.id.stateGlobalLabel;
      TextView stateGlobalLabel = ViewBindings.findChildViewById(rootView, id);
      if (stateGlobalLabel == null) {
        break missingId;
      }

      id = R.id.stateIcon;
      ImageView stateIcon = ViewBindings.findChildViewById(rootView, id);
      if (stateIcon == null) {
        break missingId;
      }

      id = R.id.stateMediaBytesText;
      TextView stateMediaBytesText = ViewBindings.findChildViewById(rootView, id);
      if (stateMediaBytesText == null) {
        break missingId;
      }

      id = R.id.stateMediaProgress;
      ProgressBar stateMediaProgress = ViewBindings.findChildViewById(rootView, id);
      if (stateMediaProgress == null) {
        break missingId;
      }

      id = R.id.stateMediaText;
      TextView stateMediaText = ViewBindings.findChildViewById(rootView, id);
      if (stateMediaText == null) {
        break missingId;
      }

      id = R.id.statePanel;
      FrameLayout statePanel = ViewBindings.findChildViewById(rootView, id);
      if (statePanel == null) {
        break missingId;
      }

      id = R.id.statePercentText;
      TextView statePercentText = ViewBindings.findChildViewById(rootView, id);
      if (statePercentText == null) {
        break missingId;
      }

      id = R.id.stateProgress;
      ProgressBar stateProgress = ViewBindings.findChildViewById(rootView, id);
      if (stateProgress == null) {
        break missingId;
      }

      id = R.id.stateRetryButton;
      Button stateRetryButton = ViewBindings.findChildViewById(rootView, id);
      if (stateRetryButton == null) {
        break missingId;
      }

      id = R.id.stateText;
      TextView stateText = ViewBindings.findChildViewById(rootView, id);
      if (stateText == null) {
        break missingId;
      }

      id = R.id.stateTitleText;
      TextView stateTitleText = ViewBindings.findChildViewById(rootView, id);
      if (stateTitleText == null) {
        break missingId;
      }

      // rootView is cast a second time and passed alongside playerRoot, so both fields receive the
      // same root object.
      return new ActivityPlayerBinding((FrameLayout) rootView, mediaHost, playerRoot,
          stateDetailText, stateGlobalLabel, stateIcon, stateMediaBytesText, stateMediaProgress,
          stateMediaText, statePanel, statePercentText, stateProgress, stateRetryButton, stateText,
          stateTitleText);
    }
    // Turns the numeric ID into its package:type/entry resource name so the message identifies the
    // missing layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
