/*
 * Wraps the admin settings screen's view tree in typed references, so callers get each input,
 * button, progress bar and status label without searching by id. Both inflate methods build the
 * tree from the activity_admin_settings layout and pass it to bind. Bind looks up all eighteen
 * child views in a fixed order and only then calls the private constructor. If any child is
 * absent, bind stops at the first missing one and throws, so a returned binding never holds a null
 * field.
 */
package br.com.peltemex.play.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.com.peltemex.play.R;

/**
 * Implements ViewBinding, so code that accepts the generic interface can still reach the root view
 * through getRoot.
 */
public final class ActivityAdminSettingsBinding implements ViewBinding {

    /**
     * Private and exposed only through getRoot; bind casts the view it receives to ScrollView, so
     * the layout's root must be a ScrollView or bind fails with a ClassCastException.
     */
    private final ScrollView rootView;

    /**
     * Every public field is final and set once by the constructor, and bind has already checked it
     * for null.
     */
    public final EditText baseUrlInput;

    public final Button clearCacheButton;

    public final Button kioskButton;

    public final Button launcherButton;

    public final TextView launcherStatusText;

    public final Button overlayAccessibilityButton;

    public final Button overlayModeButton;

    public final Button overlayPauseButton;

    public final Button overlayPermissionButton;

    public final TextView overlayStatusText;

    /**
     * Of the eighteen children, only pinInput and baseUrlInput are EditText inputs, so they are
     * the only fields holding user-typed text.
     */
    public final EditText pinInput;

    public final Button saveButton;

    public final TextView statusText;

    public final Button syncNowButton;

    public final Button unpairButton;

    public final Button updateButton;

    /**
     * The only ProgressBar in the binding; its type is fixed by the cast in bind, so the view with
     * this id must really be a ProgressBar.
     */
    public final ProgressBar updateProgress;

    public final TextView updateStatusText;

    /**
     * Private, so instances only come from bind, which is what guarantees that every argument here
     * is non-null.
     */
    private ActivityAdminSettingsBinding(ScrollView rootView, EditText baseUrlInput, Button clearCacheButton,
            Button kioskButton, Button launcherButton, TextView launcherStatusText,
            Button overlayAccessibilityButton, Button overlayModeButton, Button overlayPauseButton,
            Button overlayPermissionButton, TextView overlayStatusText, EditText pinInput, Button saveButton,
            TextView statusText, Button syncNowButton, Button unpairButton, Button updateButton,
            ProgressBar updateProgress, TextView updateStatusText)
    {
        this.rootView = rootView;
        this.baseUrlInput = baseUrlInput;
        this.clearCacheButton = clearCacheButton;
        this.kioskButton = kioskButton;
        this.launcherButton = launcherButton;
        this.launcherStatusText = launcherStatusText;
        this.overlayAccessibilityButton = overlayAccessibilityButton;
        this.overlayModeButton = overlayModeButton;
        this.overlayPauseButton = overlayPauseButton;
        this.overlayPermissionButton = overlayPermissionButton;
        this.overlayStatusText = overlayStatusText;
        this.pinInput = pinInput;
        this.saveButton = saveButton;
        this.statusText = statusText;
        this.syncNowButton = syncNowButton;
        this.unpairButton = unpairButton;
        this.updateButton = updateButton;
        this.updateProgress = updateProgress;
        this.updateStatusText = updateStatusText;
    }

    /**
     * Overrides the ViewBinding method with the narrower ScrollView return type, so callers need
     * no cast; it returns the same object that bind received.
     */
    @Override
    public ScrollView getRoot()
    {
        return rootView;
    }

    /**
     * Shorthand for the three-argument form with no parent and no attaching. The view gets no
     * layout parameters from a parent, and the caller must add the root to a window or container
     * itself.
     */
    public static ActivityAdminSettingsBinding inflate(LayoutInflater inflater)
    {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because the view is added with
     * parent.addView; when it is false, parent is only used during inflation.
     */
    public static ActivityAdminSettingsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent)
    {
        // Inflates with attachToRoot fixed to false, so the call always returns the layout's own
        // root view. With true, inflate would return the parent, and bind would then search the
        // wrong view and cast it to ScrollView.
        View view = inflater.inflate(R.layout.activity_admin_settings, parent, false);
        // Attaching by hand after inflation, rather than through inflate, keeps the returned view
        // as the layout root in both cases.
        if(attachToParent)
            parent.addView(view);
        // Bind can still throw here if the inflated layout lacks one of the required ids.
        return bind(view);
    }

    /**
     * Works on any already-inflated view, not just one from inflate, which is useful when the
     * layout was set some other way. Each lookup's cast assumes the view with that id has the
     * declared widget type; a mismatch raises ClassCastException, not the missing-view error.
     */
    public static ActivityAdminSettingsBinding bind(View rootView)
    {
        // The id variable is updated just before each lookup, so on failure it still holds the id
        // of the first view that was not found. Example: if clearCacheButton is missing, id ends
        // as R.id.clearCacheButton, and the later checks never run.
        int id = R.id.baseUrlInput;
        EditText baseUrlInput = (EditText) ViewBindings.findChildViewById(rootView, id);
        // The nesting runs in the same order as the constructor's parameters. Each check guards
        // the next lookup, so the constructor is reached only when all eighteen lookups returned a
        // view.
        if(baseUrlInput != null)
        {
            id = R.id.clearCacheButton;
            Button clearCacheButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if(clearCacheButton != null)
            {
                id = R.id.kioskButton;
                Button kioskButton = (Button) ViewBindings.findChildViewById(rootView, id);
                if(kioskButton != null)
                {
                    id = R.id.launcherButton;
                    Button launcherButton = (Button) ViewBindings.findChildViewById(rootView, id);
                    if(launcherButton != null)
                    {
                        id = R.id.launcherStatusText;
                        TextView launcherStatusText = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if(launcherStatusText != null)
                        {
                            id = R.id.overlayAccessibilityButton;
                            Button overlayAccessibilityButton = (Button) ViewBindings.findChildViewById(rootView, id);
                            if(overlayAccessibilityButton != null)
                            {
                                id = R.id.overlayModeButton;
                                Button overlayModeButton = (Button) ViewBindings.findChildViewById(rootView, id);
                                if(overlayModeButton != null)
                                {
                                    id = R.id.overlayPauseButton;
                                    Button overlayPauseButton = (Button) ViewBindings.findChildViewById(rootView, id);
                                    if(overlayPauseButton != null)
                                    {
                                        id = R.id.overlayPermissionButton;
                                        Button overlayPermissionButton = (Button) ViewBindings.findChildViewById(rootView, id);
                                        if(overlayPermissionButton != null)
                                        {
                                            id = R.id.overlayStatusText;
                                            TextView overlayStatusText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                            if(overlayStatusText != null)
                                            {
                                                id = R.id.pinInput;
                                                EditText pinInput = (EditText) ViewBindings.findChildViewById(rootView, id);
                                                if(pinInput != null)
                                                {
                                                    id = R.id.saveButton;
                                                    Button saveButton = (Button) ViewBindings.findChildViewById(rootView, id);
                                                    if(saveButton != null)
                                                    {
                                                        id = R.id.statusText;
                                                        TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                        if(statusText != null)
                                                        {
                                                            id = R.id.syncNowButton;
                                                            Button syncNowButton = (Button) ViewBindings.findChildViewById(rootView, id);
                                                            if(syncNowButton != null)
                                                            {
                                                                id = R.id.unpairButton;
                                                                Button unpairButton = (Button) ViewBindings.findChildViewById(rootView, id);
                                                                if(unpairButton != null)
                                                                {
                                                                    id = R.id.updateButton;
                                                                    Button updateButton = (Button) ViewBindings.findChildViewById(rootView, id);
                                                                    if(updateButton != null)
                                                                    {
                                                                        id = R.id.updateProgress;
                                                                        ProgressBar updateProgress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                                                                        if(updateProgress != null)
                                                                        {
                                                                            id = R.id.updateStatusText;
                                                                            TextView updateStatusText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                            // This is the innermost and only successful exit.
                                                                            // Any null along the chain falls through past all
                                                                            // the closing braces to the throw below.
                                                                            if(updateStatusText != null)
                                                                                return new ActivityAdminSettingsBinding((ScrollView) rootView,
                                                                                        baseUrlInput, clearCacheButton, kioskButton, launcherButton,
                                                                                        launcherStatusText, overlayAccessibilityButton, overlayModeButton,
                                                                                        overlayPauseButton, overlayPermissionButton, overlayStatusText,
                                                                                        pinInput, saveButton, statusText, syncNowButton, unpairButton,
                                                                                        updateButton, updateProgress, updateStatusText);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Turns the numeric id into its resource name, usually of the form package:id/name, so the
        // message names the missing view rather than printing a raw integer.
        String missingId = rootView.getResources().getResourceName(id);
        // Throws NullPointerException with the resource name. Callers see an unchecked exception
        // at bind time rather than a null field later.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
