/*
 * Inside a preferences edit, reads the stored installation id or makes a new one, and always
 * publishes the result through the shared reference.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Creates the installation id if no process has stored one yet, and hands back the stored id.
 */
class InstallationIdInitializer implements PrefsEditorAction
{
    final AtomicReference<String> installationId;

    InstallationIdInitializer(AtomicReference<String> installationId)
    {
        this.installationId = installationId;
    }

    @Override
    public void writeTo(SharedPreferences sharedPreferences, SharedPreferences.Editor editor)
    {
        // The stored value wins, so the id stays the same once any process has written it.
        String id = sharedPreferences.getString(ContextHelper.literals[27], null);
        if (id == null) {
            // A random UUID is written only into the editor given here, so it is saved only when
            // that edit is applied.
            id = UUID.randomUUID().toString();
            editor.putString(ContextHelper.literals[27], id);
        }
        // Set in both branches, so readers get the same id as the preferences.
        installationId.set(id);
    }
}
