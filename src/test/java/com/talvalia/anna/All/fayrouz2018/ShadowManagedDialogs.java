/*
 * Shadows Activity so that showDialog, for an id whose dialog already exists, runs the activity's
 * onPrepareDialog on that dialog and then shows it. The first show for an id is left to
 * ShadowActivity. removeDialog dismisses the dialog before ShadowActivity forgets it.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's managed dialogs as a device has them (Robolectric's prepare a kept dialog only once and
 * leave a removed one showing): a kept dialog is prepared again each time it shows, and a removed
 * one is dismissed.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog == null) {
            return super.showDialog(id, args);
        }
        // onPrepareDialog is protected, hence the reflective call; its three-argument form by
        // default calls the two-argument one, so an override of either form is reached.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                ClassParameter.from(Bundle.class, args));
        dialog.show();
        return true;
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        // The dialog is dismissed first, while getDialogById can still find it.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
