/*
 * Fragment that inflates the login form and wires its two actions. The button passes the trimmed
 * email and the password as typed to the inherited loginAccount, which does the request and the
 * routing. The signup link swaps in a RegisterActivity through redirectFragment.
 */
package gr.cytaza.tachograph.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import gr.cytaza.tachograph.MyFragment;
import gr.cytaza.tachograph.R;
import gr.cytaza.tachograph.RegisterActivity;

/**
 * Login form: email and password go to loginAccount, which routes the user by group. The link opens
 * the registration form.
 */
public class LoginActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_login, container, false);

        final EditText input_email = view.findViewById(R.id.login_email);
        final EditText input_password = view.findViewById(R.id.login_password);

        view.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the email is trimmed; spaces at either end of the password are sent
                // unchanged, as they may belong to it.
                loginAccount(input_email.getText().toString().trim(), input_password.getText().toString());
            }
        });

        view.findViewById(R.id.link_signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the drawer's register items, no setType call is made on the form opened
                // here.
                redirectFragment(new RegisterActivity(), 0);
            }
        });
        return view;
    }
}
