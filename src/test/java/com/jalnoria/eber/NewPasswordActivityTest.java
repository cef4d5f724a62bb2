package com.jalnoria.eber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.alianzago.user.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import testsupport.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class NewPasswordActivityTest {

    /**
     * setup() runs the activity through create, start and resume, so its views can be found and
     * clicked as soon as this returns.
     */
    private NewPasswordActivity open(String countryCode, String phone) {
        Intent intent = new Intent().putExtra("phone", phone).putExtra("country_phone_code", countryCode);
        return Robolectric.buildActivity(NewPasswordActivity.class, intent).setup().get();
    }

    private void submit(NewPasswordActivity activity, String password, String confirmation) {
        ((EditText) activity.findViewById(R.id.etNewPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.etConfirmPassword)).setText(confirmation);
        // The click runs the activity's checks, and the field errors read by the first test are
        // set by the time it returns.
        activity.findViewById(R.id.btnUpdatePassword).performClick();
    }

    @Test
    public void invalidEntriesShowTheirErrorAndSendNothing() {
        BackendServer server = TestBackend.get();
        JsonObject rider = server.state.riders.get(0);
        // Kept so the end of the test can show that none of the rejected entries changed the
        // stored password.
        String before = rider.get("password").getAsString();
        NewPasswordActivity activity = open(rider.get("country_phone_code").getAsString(),
                rider.get("phone").getAsString());
        EditText newPassword = activity.findViewById(R.id.etNewPassword);
        EditText confirmation = activity.findViewById(R.id.etConfirmPassword);

        // The new-password field is checked before the confirmation: confirmation errors appear
        // only once the first field holds "secret1", which passes, while "abc" gets the
        // invalid-password message.
        submit(activity, "", "");
        assertEquals(activity.getString(R.string.msg_enter_password), newPassword.getError().toString());
        submit(activity, "abc", "abc");
        assertEquals(activity.getString(R.string.msg_enter_valid_password), newPassword.getError().toString());
        submit(activity, "secret1", "");
        assertEquals(activity.getString(R.string.msg_enter_password), confirmation.getError().toString());
        submit(activity, "secret1", "abc");
        assertEquals(activity.getString(R.string.msg_enter_valid_password), confirmation.getError().toString());
        submit(activity, "secret1", "secret2");
        assertEquals(activity.getString(R.string.msg_incorrect_confirm_password),
                confirmation.getError().toString());
        assertEquals(before, rider.get("password").getAsString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void equalEntriesChangeThePasswordAndOpenSignIn() throws Exception {
        JsonObject rider = TestBackend.get().state.riders.get(0);
        NewPasswordActivity activity = open(rider.get("country_phone_code").getAsString(),
                rider.get("phone").getAsString());
        submit(activity, "secret1", "secret1");
        // The reply comes back asynchronously on the main looper; peek leaves the started intent
        // in place for getNextStartedActivity below.
        TestBackend.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("secret1", rider.get("password").getAsString());
        assertEquals(SignInActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownPhoneShowsTheErrorCodeMessage() throws Exception {
        TestBackend.get();
        // This number belongs to no rider, and the test expects the reply's error code to be shown
        // as the error_code_502 string.
        NewPasswordActivity activity = open("+1", "0000000000");
        submit(activity, "secret1", "secret1");
        TestBackend.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.error_code_502), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
