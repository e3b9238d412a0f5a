package com.ixrinor.pro.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.Editable;
import android.view.ContextThemeWrapper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixrinor.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The sign-in and registration form's rules and how they mark the fields. */
@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {

    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    private static String error(EditText edit) {
        return edit.getError() == null ? null : edit.getError().toString();
    }

    private static int background(EditText edit) {
        return shadowOf(edit.getBackground()).getCreatedFromResId();
    }

    @Test
    public void emailIsFlaggedOnlyAfterLeavingTheField() {
        final EditText edit = new EditText(context);
        final List<String> heard = new ArrayList<>();
        EmailValidator validator = new EmailValidator(edit, new EmailValidator.InputListener() {
            public void onValidValue(Object obj, boolean hasFocus) {
                heard.add("valid " + obj);
            }

            public void onInvalidValue(Object obj, boolean hasFocus) {
                heard.add("invalid " + obj);
            }

            public void onAfterTextChanged(Editable s) {
            }
        });

        edit.setText("john.doe");
        assertEquals("invalid john.doe", heard.get(heard.size() - 1));
        assertNull(error(edit));

        edit.getOnFocusChangeListener().onFocusChange(edit, false);
        assertEquals(context.getString(R.string.not_valid_email), error(edit));
        assertEquals(R.drawable.bg_input_login_error, background(edit));

        edit.setText("");
        assertEquals(context.getString(R.string.not_empty), error(edit));

        edit.setText(" John.Doe+car@mail.example.com ");
        assertEquals("valid  John.Doe+car@mail.example.com ", heard.get(heard.size() - 1));
        assertNull(error(edit));
        assertEquals(R.drawable.bg_input_login, background(edit));

        edit.setText("a@b.c");
        assertFalse(validator.checkEmail());
        assertEquals(context.getString(R.string.not_valid_email), error(edit));
        assertEquals(R.drawable.bg_input_login_error, background(edit));
    }

    @Test
    public void passwordOfLoginAndOfRegistration() {
        EditText pass = new EditText(context);
        EditText pass2 = new EditText(context);
        PasswordValidator validator = new PasswordValidator(pass, pass2);

        pass.setText("abc");
        assertFalse(validator.highlightIfNotValid());
        assertEquals(context.getString(R.string.too_short), error(pass));
        pass.setText("abcdef");
        assertNull(error(pass));
        assertTrue(validator.highlightIfNotValid());

        validator.setRegistering(true);
        assertFalse(validator.highlightIfNotValid());
        assertEquals(context.getString(R.string.not_empty), error(pass2));
        pass2.setText("abcdeg");
        assertEquals(context.getString(R.string.not_the_same), error(pass2));
        assertFalse(validator.checkPassword());
        pass2.setText("abcdef");
        assertNull(error(pass2));
        assertEquals(R.drawable.bg_input_login, background(pass2));
        assertTrue(validator.highlightIfNotValid());
    }

    @Test
    public void minLengthAndAgreement() {
        EditText name = new EditText(context);
        MinLenghtValidator min = new MinLenghtValidator(name, 3);
        assertFalse(min.highlightIfNotValid());
        assertEquals(context.getString(R.string.not_empty), error(name));
        name.setText("ab");
        assertFalse(min.highlightIfNotValid());
        assertEquals(context.getString(R.string.too_short), error(name));
        name.setText("abc");
        assertTrue(min.highlightIfNotValid());
        assertNull(error(name));

        CheckBox box = new CheckBox(context);
        final boolean[] toggled = new boolean[1];
        AgreeValidator agree = new AgreeValidator(box, new AgreeValidator.IAgreeValidator() {
            public void onCheckedChanged(android.widget.CompoundButton b, boolean isChecked) {
                toggled[0] = isChecked;
            }
        });
        assertTrue(agree.highlightIfNotValid());
        agree.setRegistering(true);
        assertFalse(agree.highlightIfNotValid());
        assertEquals(R.drawable.chbox_login_error, shadowOf(box).getCompoundDrawablesWithIntrinsicBoundsLeft());
        box.setChecked(true);
        assertTrue(toggled[0]);
        assertEquals(R.drawable.chbox_login, shadowOf(box).getCompoundDrawablesWithIntrinsicBoundsLeft());
        assertTrue(agree.highlightIfNotValid());
    }
}
