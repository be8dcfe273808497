/*
 * Lets the web layer pick one phone entry through the system picker and resolves the call with
 * that entry's name, number and first email address. pick checks the "contacts" alias; if it is
 * not granted it requests it, and the answer arrives in contactsPermissionResult, which rejects or
 * continues. Both paths end in launchPicker, whose result comes back in contactPicked. The
 * resolved object always carries a cancelled flag, and the three strings are present only when
 * something was picked.
 */
package com.brinovan.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

// Native contact picker: system Contacts app opens, user picks ONE contact, we
// return only { name, phone, email }. The app never reads the full address book
// — only the single contact the user explicitly selected.
@CapacitorPlugin(
    name = "ContactsPicker",
    permissions = { @Permission(strings = { Manifest.permission.READ_CONTACTS }, alias = "contacts") }
)
public class ContactsPlugin extends Plugin {

    @PluginMethod
    public void pick(PluginCall call) {
        // The call is passed along with the request so the same call can be finished later by the
        // method named "contactsPermissionResult"; returning here keeps the picker from opening
        // before the user answers.
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            requestPermissionForAlias("contacts", call, "contactsPermissionResult");
            return;
        }
        launchPicker(call);
    }

    @PermissionCallback
    private void contactsPermissionResult(PluginCall call) {
        // This callback runs on both allow and deny, so the state has to be read again.
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            call.reject("Contacts permission denied. App settings se allow karke retry karein.");
            return;
        }
        launchPicker(call);
    }

    private void launchPicker(PluginCall call) {
        // Picking from Phone.CONTENT_URI makes the returned URI point at one phone data row, so
        // the query below can read NUMBER and CONTACT_ID straight from it.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        // The string must match the name of the @ActivityCallback method below.
        startActivityForResult(call, intent, "contactPicked");
    }

    @ActivityCallback
    private void contactPicked(PluginCall call, ActivityResult result) {
        // A non-OK result code, a missing intent or a missing URI all count as a cancellation.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            JSObject cancelled = new JSObject();
            cancelled.put("cancelled", true);
            call.resolve(cancelled); // user hit back — not an error
            return;
        }
        Uri contactUri = result.getData().getData();
        // The fields start as empty strings so they stay "" when the cursor has no rows.
        String name = "", phone = "", email = "", contactId = "";
        // The projection order fixes the column indices 0, 1 and 2 that are read below.
        try (Cursor c = getActivity().getContentResolver().query(
            contactUri,
            new String[] {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            }, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                name = c.getString(0);
                phone = c.getString(1);
                contactId = c.getString(2);
            }
        }
        // Emails are separate data rows keyed by the contact ID, so they can only be looked up
        // once the phone row has supplied that ID.
        if (!contactId.isEmpty()) {
            try (Cursor e = getActivity().getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS },
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[] { contactId }, null)) {
                // Only the first email row is used, in the provider's default order, because the
                // sort argument is null.
                if (e != null && e.moveToFirst()) {
                    email = e.getString(0);
                }
            }
        }
        JSObject out = new JSObject();
        out.put("cancelled", false);
        // getString can return null for a null column, so each field is mapped to "" before it is
        // returned.
        out.put("name", name == null ? "" : name);
        out.put("phone", phone == null ? "" : phone);
        out.put("email", email == null ? "" : email);
        call.resolve(out);
    }
}
